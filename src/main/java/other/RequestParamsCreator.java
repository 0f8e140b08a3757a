/*
 * Turns alternating key and value strings into RequestParams; with five strings, l/2 gives two
 * pairs and the fifth string is dropped.
 */
package other;

import com.loopj.android.http.RequestParams;

public class RequestParamsCreator {
    private RequestParams params;

    public RequestParamsCreator(String... strings) {
        RequestParams params = new RequestParams();
        int l = strings.length;
        for (int i = 0; i < l/2; i++){
            params.add(strings[i*2], strings[i*2 + 1]);
        }
        this.params = params;
    }

    public RequestParams getParams() {
        return params;
    }
}
