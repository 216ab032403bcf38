<html>
<head><title>Template settings</title></head>
<body>
<h1>Template settings</h1>
<form method="post" action="configureTemplates.action">
    <label>Replication pages open to every user (true/false) <input type="text" name="templateSystem" value="${action.templateSystem!}"/></label><br/>
    <label>Task configuration keys kept from the job (filter) <input type="text" name="filter" value="${action.filter!}"/></label><br/>
    <label>Block deployment permission replication (true/false) <input type="text" name="permissions" value="${action.permissions!}"/></label><br/>
    <label>Block deployment variable overwriting (true/false) <input type="text" name="variables" value="${action.variables!}"/></label><br/>
    <label>Overwrite artifacts (true/false) <input type="text" name="artifacts" value="${action.artifacts!}"/></label><br/>
    <input type="submit" value="Save"/>
</form>
</body>
</html>
