// Stand-in for the platform's error codes used by LogORM.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode logorm = new ErrorCode("bos.logorm", "LogORM error");
    public static final ErrorCode logormWarn = new ErrorCode("bos.logormWarn", "LogORM warning");
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "Data source error");
}
