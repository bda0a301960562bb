/*
 * Builds Intents for sharing text by email, by plain-text share, by SMS and by MMS. Nothing is
 * sent here; the caller starts the returned Intent. Each composeMail overload passes null for the
 * arguments it lacks and ends in the six-argument version, and composeMessage without receivers
 * passes null.
 */
package crystal;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import crystal.util.FileTypeHelper;

import java.io.File;
import java.util.ArrayList;

public class SendUtil {
    public static Intent composeMail(String Message) {
        return composeMail(Message, null, null, null);
    }

    public static Intent composeMail(String Message, String[] Receivers) {
        return composeMail(Message, Receivers, null, null);
    }

    public static Intent composeMail(String Message, File[] FilePaths) {
        return composeMail(Message, null, FilePaths, null);
    }

    public static Intent composeMail(String Message, String[] Receivers, File[] FilePaths, String Subject) {
        return composeMail(Message, Receivers, null, FilePaths, Subject);
    }

    public static Intent composeMail(String Message, String[] Receivers, String[] CC, File[] FilePaths, String Subject) {
        return composeMail(Message, Receivers, CC, null, FilePaths, Subject);
    }

    /**
     * Null subject, receiver, CC and BCC arguments are left out of the Intent.
     */
    public static Intent composeMail(String Message, String[] Receivers, String[] CC, String[] BCC, File[] FilePaths, String Subject) {
        Intent emailIntent;
        // A non-null FilePaths array selects ACTION_SEND_MULTIPLE even when it is empty; an empty
        // array then adds no stream extra.
        if (FilePaths == null) {
            emailIntent = new Intent(Intent.ACTION_SEND);
        } else {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }
        emailIntent.setType("text/html");
        // Message is parsed as HTML, so markup in it becomes formatted text rather than literal
        // tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Message));
        if (Subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
        }
        if (Receivers != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, Receivers);
        }
        if (CC != null) {
            emailIntent.putExtra(Intent.EXTRA_CC, CC);
        }
        if (BCC != null) {
            emailIntent.putExtra(Intent.EXTRA_BCC, BCC);
        }
        if (FilePaths != null && FilePaths.length > 0) {
            ArrayList<Uri> FileUris = new ArrayList<>();
            for (File path : FilePaths) {
                FileUris.add(Uri.fromFile(path));
            }
            // EXTRA_STREAM gets a list of file URIs, the form ACTION_SEND_MULTIPLE expects.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, FileUris);
        }
        // Wrapped in a chooser, so the user picks the app that handles the mail.
        return Intent.createChooser(emailIntent, "Send your email in:");
    }

    public static Intent sendTo(String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        emailIntent.setType("text/plain");
        return Intent.createChooser(emailIntent, "Send To");
    }

    public static Intent composeMessage(String Message) {
        return composeMessage(Message, null);
    }

    public static Intent composeMessage(String Message, String[] Receiver) {
        Intent smsIntent;
        // With no receivers the Intent opens the messaging view with only the body filled in.
        if (Receiver == null || Receiver.length == 0) {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("sms_body", Message);
        } else {
            String numbers = Receiver[0];
            // Joins numbers with semicolons: {"123", "456"} gives "smsto:123;456".
            for (int i = 1; i < Receiver.length; i++) {
                numbers = numbers + ";" + Receiver[i];
            }
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
            smsIntent.putExtra("sms_body", Message);
        }
        return smsIntent;
    }

    public static Intent composeMMS(String Message, String[] Receiver, Uri file) {
        Intent sendIntent;
        if (Receiver == null || Receiver.length == 0) {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", Message);
        } else {
            String numbers = Receiver[0];
            for (int i = 1; i < Receiver.length; i++) {
                numbers = numbers + ";" + Receiver[i];
            }
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The target activity is named explicitly by package and class instead of being
            // resolved by the system.
            sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            sendIntent.putExtra("address", numbers);
            // With a file, the MIME type comes from FileTypeHelper by the file's path and sms_body
            // is left out; without one, only the text goes in.
            if (file != null) {
                sendIntent.setType(FileTypeHelper.getMimeType(file.getPath()));
            } else {
                sendIntent.putExtra("sms_body", Message);
            }
        }
        // The stream extra is set on both branches and holds null when no file is given.
        sendIntent.putExtra(Intent.EXTRA_STREAM, file);
        return sendIntent;
    }
}
