<%@ page contentType="text/plain" %><%
    int sum = 0;
    for (int i = 1; i <= 10; i++) {
        sum += i;
    }
%>Sum of 1 to 10: <%= sum %>
