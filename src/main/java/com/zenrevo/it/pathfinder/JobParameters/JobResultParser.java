/*
 * Read-only view over a finished Job that passes its addressees, templates and status flags
 * straight through. Both the outer class and the inner TemplateResult refuse, by throwing at
 * construction, to wrap something that still reports itself as running.
 */
package com.zenrevo.it.pathfinder.JobParameters;

import com.zenrevo.it.pathfinder.Job;
import com.zenrevo.it.pathfinder.Template;

import java.util.List;

public class JobResultParser
{

    private Job job;

    /**
     * The running check happens only once here, so the status getters below read the Job's live
     * state on every call.
     */
    public JobResultParser(Job job) throws Exception
    {
        if (job.isJobRunning())
        {
            // A plain checked Exception, so every caller must catch or declare it.
            throw new Exception("JOB IS RUNNING!");
        }
        this.job = job;
    }

    public List<String> getAddressees()
    {
        return this.job.getAddressees();
    }


    public List<Template> getTemplates()
    {
        return this.job.getTemplates();
    }


    public boolean isJobFailed()
    {
        return this.job.isJobFailed();
    }

    public boolean isJobRunning()
    {
        return this.job.isJobRunning();
    }

    public boolean isJobCompleted()
    {
        return this.job.isJobCompleted();
    }

    /**
     * Non-static inner class, so each instance needs an enclosing JobResultParser to be created.
     */
    class TemplateResult
    {
        private Template template;

        public TemplateResult(Template template) throws Exception
        {
            // Same guard as the outer constructor, applied to a single template.
            if (template.isRunning())
            {
                throw new Exception("Template IS RUNNING!");
            }
            this.template = template;
        }

        public boolean isRunning()
        {
            return template.isRunning();
        }

        public boolean isCompleted()
        {
            return template.isCompleted();
        }

        public boolean isFailed()
        {
            return template.isFailed();
        }
    }


}
