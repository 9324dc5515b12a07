<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPage" contentType="text/html; charset=UTF-8" session="false" %>
<html><body>
<h1>JSP page</h1>
<!---BEGIN_ENC--->
name=<%= request.getParameter("name") %>
user=<%= ((zaldenor.servlet.ZaldenorHttpServletRequest) request).getZaldenorUserId() %>
<!---END_ENC--->
</body></html>
