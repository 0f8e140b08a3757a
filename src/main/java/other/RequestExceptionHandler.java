/*
 * Shows user feedback for a failed request based on its type and status code. LOGIN, and REGISTER
 * with any code except 303, show a centred toast asking the user to check the password and e-mail.
 * LOGOUT and REGISTER with 303 return without showing anything.
 */
package other;

import android.content.Context;
import android.view.Gravity;

import ru.belmetro.ctrlmanager.R;

public class RequestExceptionHandler {
    private int code;
    private String message;
    private RequestType type;
    private Context context;

    public RequestExceptionHandler(int pCode, String pMessage, RequestType pType, Context pContext) {
        this.code = pCode;
        this.message = pMessage;
        this.type = pType;
        this.context = pContext;
    }

    public void handle() {
        // LOGOUT matches no case, so it does nothing.
        switch (type) {
            case REGISTER:
                if (code == 303)
                    return;
                // otherwise falls through to the login message
            case LOGIN:
                ToastShower.show(context, context.getString(R.string.text_check_pass_and_email), Gravity.CENTER);
                return;
        }
    }


    public enum RequestType {
        REGISTER, LOGIN, LOGOUT;
    }
}
