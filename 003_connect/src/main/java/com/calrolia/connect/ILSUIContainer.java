package com.calrolia.connect;

/** A window of the client that shows the user's resources. */
public interface ILSUIContainer {
}
