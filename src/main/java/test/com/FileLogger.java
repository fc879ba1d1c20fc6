/*
 * Buffers log text in memory and appends it to a single file in batches. Text enters through
 * appendLine or appendLineWithCount, one entry per line and flushed every flushInterval lines, or
 * through appendValue, comma-separated and flushed once the buffer reaches 10 KB; all three append
 * under the shared lock. flush writes the buffer through the FileWriter and drops it, so the next
 * append starts a fresh buffer. close flushes once more, closes the writer and clears the fields.
 */
package test.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 详细说明: 用于保存日志信息,仅供打印日志及错误跟踪使用，使用buffer机制优化性能
 */
public final class FileLogger {

    /**
     * 保存到的文件路径
     */
    String path;

    String tag;

    /**
     * 保存到的文件缓存对象
     */
    public File file = null;

    /**
     * 写入文件的writer对象
     */
    public FileWriter writer = null;

    /**
     * 待写入的字符串缓存
     */
    public StringBuffer buffer;

    /**
     * 当前buffer对应锁
     */
    public Object lock = new Object();

    /**
     * utf bom
     */
    static final byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * 日志总行数
     */
    public long lineCount = 0;

    /* 多少行刷新一次缓冲区到文件,默认每10行写入到文件。 */
    long flushInterval = 10;

    /**
     * CRLF ends every line, whatever the platform.
     */
    public static final String LINE_SEPARATOR = "\r\n";
    int valueCount = 0;

    /** 文件路径的getter方法 */
    private String getPath() {
        return path;
    }

    private String getTag() {
        return tag;
    }

    /** 文件写入间隔的setter方法 */
    private void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    /** 创建实例时即为当前FileLogger赋予位置和存储路径并创建之 */
    private FileLogger(String path) {
        // Field initializers run before the constructor body, so lock already exists here.
        synchronized (lock) {
            file = new File(path);
            try {
                // A missing file is created and opened once for output, which leaves it empty; the
                // writer then opens in append mode, so existing contents are kept.
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    out.close();
                }
                // If this throws, the trace is printed and writer and path stay null; flush then
                // still clears the buffer, so buffered text is dropped without being written.
                writer = new FileWriter(file, true);
                this.path = path;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 确保指定目录存在，不存在则创建 */
    @SuppressWarnings("unused")
    private static boolean ensureDirectory(String dir) {
        File directory = new File(dir);
        if (!directory.exists())
            if (!directory.mkdirs()) {
                return false;
            }
        return true;
    }

    /** 获取当前的日志文件 */
    private File getFile() {
        return file;
    }

    /** 获取当前的日志文件行数 */
    private long getLineCount() {
        return lineCount;
    }

    /** 当日志行被写入后自增行数记录变量 */
    private void incrementLineCount() {
        lineCount++;
    }

    /**
     * 方法描述：将行写入内存
     *
     * @param line 待记录信息
     */
    private void appendLine(String line) {
        // Checked under the lock, so two threads never each create a buffer.
        synchronized (lock) {
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            StringBuffer current = buffer;
            if (current != null) {
                current.append(line);
                current.append(LINE_SEPARATOR);
                lineCount++;
                // lineCount counts lines since creation or close, so with the default interval of
                // 10 the 10th, 20th and 30th lines trigger a write; an interval of 0 would make
                // this modulo throw ArithmeticException.
                if (lineCount % flushInterval == 0) {
                    // flush takes the same lock again, and Java monitors are reentrant, so this
                    // does not deadlock.
                    flush();
                }
            }
        }
    }

    /**
     * 方法描述：将行写入内存
     *
     * @param line 待记录信息
     */
    private void appendLineWithCount(String line) {
        synchronized (lock) {
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            StringBuffer current = buffer;
            if (current != null) {
                current.append(line);
                current.append(LINE_SEPARATOR);
                lineCount++;
                if (lineCount % flushInterval == 0) {
                    flush();
                }
            }
        }
    }

    /**
     * 方法描述：将值写入内存,以逗号分隔
     *
     * @param value 待记录信息
     */
    private void appendValue(String value) {
        synchronized (lock) {
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            StringBuffer current = buffer;
            if (current != null) {
                current.append(value);
                current.append(",");
                valueCount++;
                // Values flush by size rather than count: with 9-character values plus a comma the
                // buffer reaches 10240 chars on the 1024th value. valueCount is only counted and
                // never triggers a write.
                if (current.length() >= (1024 * 10)) {
                    flush();
                }
            }
        }
    }

    /** 同步到文件系统 */
    private void flushSynchronized() {
        synchronized (lock) {
            flush();
        }
    }

    /** 向flush缓存，会对buffer进行清空操作，最后会置为null */
    public final void flush() {
        StringBuffer logBuffer;
        synchronized (lock) {
            logBuffer = buffer;
            if (logBuffer == null) {
                return;
            }
            // On an IOException the buffer is kept, so its text is written again by the next flush
            // together with anything appended meanwhile.
            try {
                if (writer != null) {
                    writer.write(logBuffer.toString());
                    writer.flush();

                }
                // Set under the lock, so no text can be appended between the write and this line.
                buffer = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 获取writer对象 */
    private FileWriter getWriter() {
        return writer;
    }

    /** 关闭当前FileLogger */
    private void close() {
        if (buffer != null) {
            flush();
        }
        synchronized (lock) {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After this isClosed reports true until something is appended again, since any append
            // recreates the buffer.
            lineCount = 0;
            file = null;
            buffer = null;
            writer = null;
        }
    }

    /** 判断是否已经关闭 */
    private boolean isClosed() {
        // True only after close, or when the constructor failed to open the file and nothing was
        // buffered.
        return file == null && buffer == null && writer == null;
    }

    private static int getDefaultCount() {
        return 0;
    }

    private static void noop() {
    }
}
