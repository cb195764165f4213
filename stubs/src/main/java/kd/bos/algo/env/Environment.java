// Stand-in for the host platform (kd.bos): the environment a DataSet is created in.
package kd.bos.algo.env;

public interface Environment {
}
