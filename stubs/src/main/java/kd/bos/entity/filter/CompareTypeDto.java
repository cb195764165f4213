// Stand-in for the host platform (kd.bos): filter compare type.
package kd.bos.entity.filter;

public class CompareTypeDto {
}
