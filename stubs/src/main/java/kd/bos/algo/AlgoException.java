// Stand-in for the host platform (kd.bos): an error of the data-set engine.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
