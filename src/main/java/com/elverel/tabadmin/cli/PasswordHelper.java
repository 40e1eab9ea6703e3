/*
 * Infers the login name from the process environment and reads a password, hidden on an
 * interactive console or as a plain line from standard input otherwise.
 */
package com.elverel.tabadmin.cli;

import com.google.common.base.Strings;

import java.util.Scanner;

public class PasswordHelper {
  
  public static String getInferredUsername() {
    String username = System.getProperty("user.name");
    String domain = System.getenv("USERDOMAIN");
    if (!Strings.isNullOrEmpty(domain)) {
      username = domain + "\\" + username;
    }
    Console.infoLoc("command.option.username.inferred", username);
    return username;
  }
  
  public static String getPasswordFromConsole(String promptString) {
    String password = "";
    java.io.Console console = System.console();
    
    if (console == null) {
      // when piping/redirecting input we don't get a console
      Scanner scanner = new Scanner(System.in);
      // On this path the prompt is not shown and the typed text is echoed like any other input.
      password = scanner.nextLine();
    } else {
      final char[] passwordBytes = console.readPassword(promptString);
      // readPassword returns null at end of input, which leaves the empty string as the result.
      if (passwordBytes != null) {
        password = new String(passwordBytes);
      }
    }
    
    return password;
  }
}
