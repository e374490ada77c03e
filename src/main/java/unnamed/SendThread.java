/*
 * Sends the controller's text as SMS on a background thread, to each of up to two addresses, as
 * many times as each address's count says. It then either starts listening for a reply or reports
 * result 0 at once. All input comes from the shared SmsController fields, so set them before
 * calling start.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SendThread extends Thread {

    private SmsController owner;

    public SendThread(SmsController owner) {
        this.owner = owner;
    }

    public final void run() {
        // Because && binds tighter than ||, nothing is sent if the text, port or address array is
        // missing, or if both addresses are null. One address is enough.
        if (owner.text == null || owner.port == null
                || owner.addresses == null
                || owner.addresses[0] == null
                && owner.addresses[1] == null) {
            return;
        }
        // Before the first message goes out, this closes any listening connection, goes back to
        // the previous screen and marks the midlet busy.
        owner.returnToMain(true);
        int length = owner.addresses.length;
        for (int i = 0; i < length; i++) {
            if (owner.addresses[i] == null) {
                continue;
            }
            try {
                switch (i) {
                    case 0:
                        for (int j = 0; j < owner.firstCount; j++) {
                            this.sendTo(i);
                        }
                        break;
                    case 1:
                        for (int k = 0; k < owner.secondCount; k++) {
                            this.sendTo(i);
                        }
                        break;
                }
            } catch (Exception ex) {
                // Any failed send shows error 2 and drops every remaining message, including those
                // for the second address.
                owner.midlet.showError(2);
                return;
            }
        }
        if (owner.midlet.retryEnabled) {
            System.out.println("Start Receive Waitint...");
            owner.open();
        } else {
            owner.midlet.onSmsResult(0);
        }
    }

    private void sendTo(int index)
            throws Exception {
        // Every message opens its own connection, using the address as the URL. A failure to close
        // is only printed.
        MessageConnection connection = (MessageConnection) Connector.open(this.owner.addresses[index]);
        TextMessage message = (TextMessage) connection.newMessage("text");
        message.setAddress(this.owner.addresses[index]);
        message.setPayloadText(this.owner.text);
        connection.send(message);
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception ex2) {
                final Exception ex = ex2;
                ex.printStackTrace();
            }
        }
    }
}
