<#assign enabled = "false">
<#assign pause = "false">
<#if plan??>
    <#assign enabled = plan.buildDefinition.customConfiguration["custom.bamboo.template.enabled"]!"false">
    <#assign pause = plan.buildDefinition.customConfiguration["custom.bamboo.template.pause.enabled"]!"false">
</#if>
<form method="post">
    <h3>Templates</h3>
    <label><input type="checkbox" name="custom.bamboo.template.enabled" value="true"<#if enabled != "" && enabled?lower_case != "false"> checked="checked"</#if>/> This plan is a template</label><br/>
    <label><input type="checkbox" name="custom.bamboo.template.pause.enabled" value="true"<#if pause != "" && pause?lower_case != "false"> checked="checked"</#if>/> Pause the server while replicating</label><br/>
    <input type="hidden" name="checkBoxFields" value="custom.bamboo.template.enabled"/>
    <input type="hidden" name="checkBoxFields" value="custom.bamboo.template.pause.enabled"/>
    <input type="submit" value="Save"/>
</form>
