/*
 * Admin action that loads and saves five string settings in Bandana's global context under the
 * PREFIX keys from Constants. doDefault fills all five fields from storage, turning missing values
 * into empty strings, and returns INPUT to show the form. execute writes the fields, which the
 * setters have filled from the submitted form, back to storage and returns SUCCESS. Four of the
 * getters call doDefault while their own field is null, so a page rendered without doDefault still
 * shows stored values; getFilter does not.
 */
package org.ixmezo.bamboo.configuration;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.configuration.GlobalAdminAction;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class TemplatesGlobalConfigurePlugin  extends GlobalAdminAction {

    private static final Logger log = Logger.getLogger(TemplatesGlobalConfigurePlugin.class);


    private BandanaManager bandanaManager;
    private String templateSystem;
    private String filter;
    private String permissions;
    private String variables;
    private String artifacts;

    @Autowired
    public TemplatesGlobalConfigurePlugin(@ComponentImport BandanaManager bandanaManager){
        this.bandanaManager = bandanaManager;
    }

    /**
     * A null field triggers doDefault, which reloads all five fields and overwrites any already
     * set from the request.
     */
    public String getTemplateSystem() {
        if(templateSystem == null) {
            // An exception is printed rather than rethrown, and the field may stay null, so the
            // getter can then return null.
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return templateSystem;
    }

    public void setTemplateSystem(String templateSystem) {
        this.templateSystem = templateSystem;
    }

    /**
     * Each key fills exactly one field; returning INPUT tells the action framework to show the
     * input form.
     */
    public String doDefault() throws Exception {
        templateSystem = getValueAsString(Constants.TEMPLATE_SYSTEM_KEY);
        filter = getValueAsString(Constants.TEMPLATE_FILTER_KEY);
        variables = getValueAsString(Constants.TEMPLATE_DEPLOY_VARIABLES_KEY);
        permissions = getValueAsString(Constants.TEMPLATE_DEPLOY_PERMISSIONS_KEY);
        artifacts = getValueAsString(Constants.TEMPLATE_ARTIFACTS_KEY);

        return INPUT;
    }

    public String execute() throws Exception
    {

        // Every field is written, and fields that were never set are passed to setValue as null;
        // no getter runs here, so nothing is reloaded before saving.
        setValue(Constants.TEMPLATE_FILTER_KEY, filter);
        setValue(Constants.TEMPLATE_SYSTEM_KEY, templateSystem);
        setValue(Constants.TEMPLATE_DEPLOY_VARIABLES_KEY, variables);
        setValue(Constants.TEMPLATE_DEPLOY_PERMISSIONS_KEY, permissions);
        setValue(Constants.TEMPLATE_ARTIFACTS_KEY, artifacts);
        return SUCCESS;
    }

    public void setBandanaManager(BandanaManager bandanaManager){
        this.bandanaManager = bandanaManager;
    }

    /**
     * All settings go to the global context, so they apply to every plan, not to one.
     */
    private void setValue(String key, Object object)
    {
        bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT,
                key, object);
    }

    /**
     * A missing key gives "" rather than null; a stored value that is not a String fails the cast
     * with ClassCastException.
     */
    public String getValueAsString(String key)
    {
        Object value = bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if(value==null) {
            return "";
        }
        return (String) value;
    }

    /**
     * Unlike the other getters, this one does not load lazily, so it returns null until doDefault
     * or setFilter has run.
     */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getPermissions() {
        if(permissions == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public String getVariables() {
        if(variables == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public String getArtifacts() {
        if(artifacts == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return artifacts;
    }

    public void setArtifacts(String artifacts) {
        this.artifacts = artifacts;
    }
}
