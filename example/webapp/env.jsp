<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPageEnv" contentType="text/html; charset=UTF-8" session="false" %>
<html><body>
name=<%= request.getParameter("name") %>
query=<%= request.getQueryString() %>
</body></html>
