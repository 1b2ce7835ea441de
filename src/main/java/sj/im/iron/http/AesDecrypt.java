/*
 * Declares a class with no fields or methods.
 */
package sj.im.iron.http;

public class AesDecrypt {

}
