// Stand-in for Google Mobile Ads' LoadAdError (not served here).
package ads;

public final class LoadError {
    public final String domain;
    public final int code;
    public final String message;

    public LoadError(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }
}
