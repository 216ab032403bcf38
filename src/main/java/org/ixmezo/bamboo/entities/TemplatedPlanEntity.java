package org.ixmezo.bamboo.entities;

/**
 * One report row: the job or environment, its template, the status and the details as HTML.
 */
public class TemplatedPlanEntity {

    private final String plan;
    private final String template;
    private final String status;
    private final String details;

    public TemplatedPlanEntity(String plan, String template, String status, String details) {
        this.plan = plan;
        this.template = template;
        this.status = status;
        this.details = details;
    }

    public String getPlan() {
        return plan;
    }

    public String getTemplate() {
        return template;
    }

    public String getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }
}
