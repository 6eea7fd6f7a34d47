/*
 * Declares no constants or methods, so implementing it adds no members.
 */
package com.calrolia.jni.mac;

public interface ILSMacConstants {

}
