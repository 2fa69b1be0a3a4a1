// Stand-in for Google Mobile Ads' RequestConfiguration and its Builder (not served here): the
// child-directed mode, the maximum content rating and the test device ids that requests carry.
package ads;

import java.util.ArrayList;

public final class RequestSettings {
    public final int mode;
    public final String rating;
    public final ArrayList<String> ids;

    public RequestSettings(int mode, String rating, ArrayList<String> ids) {
        this.mode = mode;
        this.rating = rating;
        this.ids = ids;
    }

    public static final class Builder {
        public int mode = -1;
        public String rating;
        public final ArrayList<String> ids = new ArrayList<String>();

        public Builder setRating(String rating) {
            this.rating = rating;
            return this;
        }
    }
}
