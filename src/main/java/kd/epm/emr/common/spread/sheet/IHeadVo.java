package kd.epm.emr.common.spread.sheet;

/** What a header cell of an analysis sheet shows for one dimension or field. */
public interface IHeadVo {
    Long getId();

    String getNumber();

    String getName();
}
