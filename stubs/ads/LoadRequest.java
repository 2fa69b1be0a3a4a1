// Stand-in for Google Mobile Ads' AdRequest and its Builder (not served here): a request with no
// targeting.
package ads;

public final class LoadRequest {
    public LoadRequest(Builder builder) {
    }

    public static final class Builder {
    }
}
