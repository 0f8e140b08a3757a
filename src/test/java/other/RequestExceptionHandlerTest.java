/*
 * Checks which toast RequestExceptionHandler shows for a given status code and request type, read
 * through Robolectric's ShadowToast.
 */
package other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.belmetro.ctrlmanager.R;

@RunWith(RobolectricTestRunner.class)
public class RequestExceptionHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String toastFor(int code, RequestExceptionHandler.RequestType type) {
        // Resetting first means a null result shows that this call raised no toast, not that an
        // earlier one was missed.
        ShadowToast.reset();
        new RequestExceptionHandler(code, "", type, context).handle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerExistingUserShowsNoToastOtherErrorsAskToCheck() {
        String check = context.getString(R.string.text_check_pass_and_email);
        assertNull(toastFor(303, RequestExceptionHandler.RequestType.REGISTER));
        assertEquals(check, toastFor(400, RequestExceptionHandler.RequestType.REGISTER));
        assertEquals(check, toastFor(409, RequestExceptionHandler.RequestType.LOGIN));
        assertNull(toastFor(401, RequestExceptionHandler.RequestType.LOGOUT));
    }
}
