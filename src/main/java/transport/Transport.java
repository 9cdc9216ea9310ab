package transport;

/**
 * 传输公共接口
 */
public abstract class Transport {
    /**
     * 传输对象当前状态
     */
    public int state = 0;


    /**
     * 连接传输对象
     */
    public abstract boolean connect();

    /**
     * 关闭传输对象
     */
    public abstract boolean close();

    /**
     * 获取传输对象连接状态
     */
    public abstract boolean isConnected();

    /**
     * 向端口写入指令
     *
     * @param src 数据源
     * @return 成功写入数据的长度，小于0时表示写入指令失败 {@link PrinterError}
     */
    public abstract int write(byte[] src);
    /**
     * 从端口获取数据
     *
     * @param src      数据源
     * @param readOnce 是否只执行一次读取操作，只读取可用数据，为了解决方法读取数据时线程阻塞的问题
     * @return 成功读取数据的长度，小于0时表示读失败 {@link PrinterError}
     */
    public abstract int read(byte[] src, boolean readOnce);
}
