// Stand-in for the UMP consent SDK's FormError (not served here).
package forms;

public final class ConsentError {
    public final String message;

    public ConsentError(String message) {
        this.message = message;
    }
}
