<%@ page contentType="text/html; charset=UTF-8" session="false" import="zaldenor.servlet.ZaldenorServlet" %>
<%@ taglib uri="http://zaldenor/tags" prefix="z" %>
<% ZaldenorServlet xs = new ZaldenorServlet(request, response); %>
<html><body>
name=<%= xs.request.getParameter("name") %>
response=<%= xs.response.getClass().getSimpleName() %>
<%= xs.encrypt("encrypt:" + xs.request.getParameter("name")) %>
<%= xs.rawEncrypt("raw") %>
<%= xs.xmlEncrypt("<xml/>") %>
cs=<%= xs.csEncrypt("cs") %>
<z:encrypt xecobj="<%= xs %>">tag body for <%= xs.request.getParameter("name") %></z:encrypt>
</body></html>
