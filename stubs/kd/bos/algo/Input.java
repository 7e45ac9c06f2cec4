// Stand-in for the platform: a source of rows for a new data set.
package kd.bos.algo;

public interface Input {
}
