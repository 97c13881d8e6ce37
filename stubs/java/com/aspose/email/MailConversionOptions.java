// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** Options of MapiMessage.toMailMessage; the project sets none. */
public class MailConversionOptions {
}
