// Stand-in for the UMP consent SDK's ConsentRequestParameters (not served here): the update
// request takes no settings in this stand-in.
package consent;

public final class ConsentRequest {
    public static final class Parameters {
    }
}
