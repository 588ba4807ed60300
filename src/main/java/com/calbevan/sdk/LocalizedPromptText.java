/*
 * Picks the prompt dialog's four texts by the default locale's language: French when it is fr,
 * English for any other language.
 */
package com.calbevan.sdk;

import java.util.Locale;

/**
 * The texts of the dialog that asks the user to install AppKey, in the device's language.
 */
final class LocalizedPromptText {

  static final class DialogText {
    final String title;
    /** Holds one %s, where the benefit goes. */
    final String message;
    final String actionLabel;
    final String closeLabel;

    DialogText(String title, String message, String actionLabel, String closeLabel) {
      this.title = title;
      this.message = message;
      this.actionLabel = actionLabel;
      this.closeLabel = closeLabel;
    }
  }

  static DialogText buildDialogText() {
    // Only the language part is compared, so fr-CA also gets French; the %s in message is left for
    // the caller to fill.
    if ("fr".equals(Locale.getDefault().getLanguage())) {
      return new DialogText("Débloquez avec AppKey",
          "Installez l'application gratuite AppKey pour %s.", "Obtenir AppKey", "Plus tard");
    }
    return new DialogText("Unlock with AppKey",
        "Install the free AppKey app to %s.", "Get AppKey", "Not now");
  }
}
