/*
 * Asks the user a yes/no question on the interactive console and returns whether the answer was
 * yes.
 */
package com.elverel.tabadmin.cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleHelper {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(ConsoleHelper.class);

  public static boolean promptUserWithYesOrNoQuestion(String prompt) {
    java.io.Console console = System.console();
    if (console == null) {
      // when piping/redirecting input we don't get a console
      S_LOGGER.debug("Console is null, responding to prompt with no");
      return false;
    }
    // Reads up to three answers, matched without case, so "YES" and "n" both count; after three
    // unrecognised answers the last one is not a yes, so the result is false.
    int count = 0;
    String userAnswer;
    System.out.println(prompt);
    do {
      userAnswer = console.readLine("(y/n): ");
      count++;
    } while (
        !isAcceptableYesAnswer(userAnswer) &&
    !isAcceptableNoAnswer(userAnswer) && count < 3
    );

    return isAcceptableYesAnswer(userAnswer);
  }

  private static boolean isAcceptableYesAnswer(String answer) {
    return answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes");
  }

  private static boolean isAcceptableNoAnswer(String answer) {
    return answer.equalsIgnoreCase("n") || answer.equalsIgnoreCase("no");
  }
}
