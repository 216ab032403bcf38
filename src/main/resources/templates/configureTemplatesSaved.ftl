<html>
<head><title>Template settings saved</title></head>
<body>
<p>The template settings have been saved.</p>
<ul>
    <li>Replication pages open to every user: ${action.templateSystem!}</li>
    <li>Filter: ${action.filter!}</li>
    <li>Replicate deployment permissions: ${action.permissions!}</li>
    <li>Overwrite deployment variables: ${action.variables!}</li>
    <li>Overwrite artifacts: ${action.artifacts!}</li>
</ul>
<p><a href="configureTemplates.action">Back to the settings</a></p>
</body>
</html>
