/*
 * Job parameter that holds a dotted IPv4 address packed into an int and returns, for each offset,
 * that address plus the offset in dotted form. The constructor parses the JSON "value" string
 * once, and getNextValue unpacks the sum octet by octet through ipToString and getOctet.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import org.json.JSONObject;

public class IngrementalIpAddress extends JobParameter
{

    private byte[] m_ipAddressBytes = new byte[]{(byte)192, (byte)168, (byte)117, (byte)0};
    String paramValue;
    int value;

    private static final String TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS_PARAM_NAME = "<%ip_address%>";

    public IngrementalIpAddress(String pHolder, JSONObject data)
    {
        paramValue = data.optString("value");
        setFirstIpAddress(paramValue);
        this.placeHolder = pHolder;
    }

    public void setFirstIpAddress(String firstIpAddress)
    {
        // The dot is escaped because split takes a regex. Anything other than four parts throws
        // IllegalArgumentException, and a non-numeric part throws NumberFormatException from
        // parseInt.
        String[] ipAddressParts = firstIpAddress.split("\\.");

        if (ipAddressParts.length != 4)
        {
            throw new IllegalArgumentException();
        }

        int ipAddressAsInt = Integer.parseInt(ipAddressParts[0], 10) << 24 & 0xff000000;
        ipAddressAsInt |= Integer.parseInt(ipAddressParts[1], 10) << 16 & 0x00ff0000;
        ipAddressAsInt |= Integer.parseInt(ipAddressParts[2], 10) << 8 & 0x0000ff00;
        ipAddressAsInt |= Integer.parseInt(ipAddressParts[3], 10) & 0x000000ff;

        this.value = ipAddressAsInt;
    }

    public String ipToString(int incrementedAddress)
    {
        StringBuilder builder = new StringBuilder();
        int octet;
        // Counting down from 3 emits the most significant octet first, matching the packing order
        // in setFirstIpAddress.
        for (octet = 3; octet >= 0; --octet)
        {
            builder.append(getOctet(octet, incrementedAddress));
            if (octet != 0)
            {
                builder.append(".");
            }
        }
        return builder.toString();
    }

    public int getOctet(int n, int k)
    {
        if (n < 0 || n >= 4)
        {
            throw new IndexOutOfBoundsException();
        }
        // Multiplication binds before the shift and the shift before the mask. For n=3 and
        // k=0xC0A8010A this shifts by 24 and masks to 0xC0, or 192, and the mask also drops sign
        // bits from the arithmetic shift.
        return k >> n * 8 & 0xff;
    }

    @Override
    public String getNextValue(int offset)
    {
        return ipToString(this.value + offset);
    }

    @Override
    public String getPlaceHolder()
    {
        return TEMPLATE_TYPE_INCREMENTAL_IP_ADDRESS_PARAM_NAME;
    }
}
