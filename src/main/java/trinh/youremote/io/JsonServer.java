/*
 * Declares an empty class with no fields or methods.
 */
package trinh.youremote.io;

public class JsonServer {
}
