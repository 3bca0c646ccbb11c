<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
	<p>Signed in as ${loginUser.userName}</p>
</body>
</html>
