/*
 * Declares an empty public class with no fields or methods.
 */
package ge.foreach.photoshop;

public class Client
{
}
