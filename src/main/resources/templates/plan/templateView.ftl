<h3>Templates</h3>
<p>Template plan: ${plan.buildDefinition.customConfiguration["custom.bamboo.template.enabled"]!"false"}</p>
<p>Pause the server while replicating: ${plan.buildDefinition.customConfiguration["custom.bamboo.template.pause.enabled"]!"false"}</p>
