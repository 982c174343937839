/*
 * Stand-in for the video player interface of the player library, which is not served by any
 * registry. The app names the player only as a type and listens for its errors through c_3.
 */
package e.a.a.a.b;

public interface c_2 {

    /**
     * Error listener: what and extra describe the error; returns true when it was handled.
     */
    interface c_3 {
        boolean a(c_2 player, int what, int extra);
    }
}
