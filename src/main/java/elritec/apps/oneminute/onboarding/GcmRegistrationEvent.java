/*
 * Carries whether notification registration completed; GcmRegistrationHelper posts one with false
 * to the default EventBus when registration throws an IOException.
 */
package elritec.apps.oneminute.onboarding;

public class GcmRegistrationEvent {
    private boolean isCompletedSuccessfully;

    public GcmRegistrationEvent(boolean isCompletedSuccessfully) {
        this.isCompletedSuccessfully = isCompletedSuccessfully;
    }

    public boolean isCompletedSuccessfully() {
        return this.isCompletedSuccessfully;
    }
}
