<html>
<head><title>Template settings saved</title></head>
<body>
<p>The template settings have been saved.</p>
<ul>
    <li>Replication pages open to every user: ${action.templateSystem!}</li>
    <li>Filter: ${action.filter!}</li>
    <li>Block deployment permission replication: ${action.permissions!}</li>
    <li>Block deployment variable overwriting: ${action.variables!}</li>
    <li>Overwrite artifacts: ${action.artifacts!}</li>
</ul>
<p><a href="configureTemplates.action">Back to the settings</a></p>
</body>
</html>
