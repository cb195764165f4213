// Stand-in for the host platform (kd.bos): how serious an operation error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
