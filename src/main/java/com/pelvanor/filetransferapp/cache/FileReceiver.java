/*
 * Rebuilds a directory tree under a new root from a byte stream that arrives in chunks of any size
 * through write. A queue of Handler objects works as the parser: CodeHandler reads a one-byte
 * entry code and queues the handlers for that entry's name length, name, size and then the file or
 * directory step, which pass their results to each other through the single header object.
 * Handlers do not parse file contents; write copies them straight from the caller's buffer into
 * the open output. Bytes of a header that arrive incomplete are kept in leftover and read again,
 * ahead of the next chunk, through the chained stream. The stack of open directories is empty once
 * the end code for the root arrives, which isDone reports.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class FileReceiver
{
    /**
     * Directories still open, with the target root at the bottom; new entries are created inside
     * the top one, and an empty stack marks the end of the transfer.
     */
    private Stack<File> dirStack;

    private OutputStream output;

    private long bytesWritten;

    private long expectedSize;

    /**
     * Holds stream bytes that a handler could not use yet, carried over into the next write call.
     */
    private final StreamBridge leftover;

    /**
     * Reads the leftover bytes first and then the current chunk, so a handler sees one continuous
     * stream across calls.
     */
    private final ChainedInputStream chained;

    private final MemoryPipe pipe;

    private final Header header;

    /**
     * Handlers waiting to parse the next fields, run strictly in queue order; each is removed only
     * after its process call returns.
     */
    private Queue<Handler> pendingHandlers;

    private Handlers handlers;

    public FileReceiver(String targetDir) throws FileNotFoundException
    {
        dirStack = new Stack<>();
        leftover = new StreamBridge();
        chained = new ChainedInputStream();
        pipe = new MemoryPipe();
        header = new Header();
        pendingHandlers = new LinkedList<>();
        handlers = new Handlers();
        File dir = new File(targetDir);
        // mkdirs also returns false when the directory already exists, so the target must not
        // exist yet.
        if (!dir.mkdirs()) throw new FileNotFoundException();
        dirStack.add(dir);
        // The stream must begin with an entry code.
        addHandler(handlers.codeHandler);
    }

    private void addHandler(Handler handler)
    {
        pendingHandlers.add(handler);
    }


    private void openOutput(File file, long size) throws IOException
    {
        try
        {
            bytesWritten = 0;
            expectedSize = size;
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e)
        {
            throw new IOException();
        }
    }

    private void skipFully(InputStream input, long bytesToSkip) throws IOException
    {
        while (bytesToSkip > 0)
        {
            bytesToSkip -= input.skip(bytesToSkip);
        }
    }

    private void closeOutput() throws IOException
    {
        output.close();
        output = null;
    }

    private long remaining()
    {
        return expectedSize - bytesWritten;
    }

    // Names come from the sender; reject any that would lead out of the parent directory
    private File resolveChild(File parent, String name) throws IOException
    {
        // For example "a/b" gives getName "b", so a name holding a path separator is refused,
        // along with "." and "..".
        if (!name.equals(new File(name).getName()) || name.equals(".") || name.equals(".."))
            throw new IOException("Invalid name");
        return new File(parent, name);
    }

    /**
     * Returns only the count of file content bytes written to disk, not header bytes.
     */
    public int write(byte[] buffer, int offset, int length) throws IOException
    {
        pipe.load(buffer, offset, length);
        InputStream pipeInput = pipe.getInput();
        chained.clearStreams();
        chained.addStream(leftover.getInput());
        chained.addStream(pipeInput);
        // Counts bytes of the combined stream relative to the new chunk; with 3 leftover bytes and
        // length 10 it starts at -3, so the loop ends after all 13 bytes are consumed.
        int totalRead = -leftover.getBufferedCount();
        int totalWritten = 0;
        // An empty directory stack means the end code for the root was seen, and any bytes after
        // it are ignored.
        while (totalRead < length && !dirStack.isEmpty())
        {
            if (output != null)
            {
                // Bounded by what the current file still expects, so the rest of the chunk is kept
                // for the next header.
                final int stillNeeded = (int) Math.min(remaining(), length - totalRead);
                output.write(buffer, offset + totalRead, stillNeeded);
                // Content is copied straight from the caller's buffer, so the chained stream is
                // moved on by the same count to keep both positions aligned.
                skipFully(chained, stillNeeded);
                bytesWritten += stillNeeded;
                totalRead += stillNeeded;
                totalWritten += stillNeeded;
                // Once the declared size is written, the file is closed and the next entry code is
                // awaited; a zero-length file closes on its first pass here.
                if (bytesWritten >= expectedSize)
                {
                    closeOutput();
                    addHandler(handlers.codeHandler);
                }
            } else
            {
                Handler handler = pendingHandlers.element();
                // isReady only checks the available count and consumes nothing, so a handler that
                // is not ready stays at the head of the queue.
                if (handler.isReady(chained))
                {
                    totalRead += handler.process(chained);
                    pendingHandlers.remove();
                } else
                {
                    // Unread chunk bytes are appended behind any leftover bytes not yet read, to
                    // be parsed again on the next call.
                    OutputStream outputStream = leftover.getOutput();
                    int size = pipeInput.available();
                    for (int i = 0; i < size; i++)
                    {
                        int data = pipeInput.read();
                        outputStream.write(data);
                    }
                    break;
                }
            }
        }
        return totalWritten;
    }

    /**
     * Leaves the receiver finished: with both the stack and the queue empty, write consumes
     * nothing and isDone returns true.
     */
    public void reset() throws IOException
    {
        if (output != null) closeOutput();
        dirStack.clear();
        pendingHandlers.clear();
    }

    public boolean isDone()
    {
        return dirStack.empty();
    }

    private class Handlers
    {
        private final CodeHandler codeHandler;

        private final NameLengthHandler nameLengthHandler;

        private final LengthHandler lengthHandler;

        private final NameHandler nameHandler;

        private final FileHandler fileHandler;

        private final DirectoryHandler dirHandler;

        private Handlers()
        {
            codeHandler = new CodeHandler();
            nameLengthHandler = new NameLengthHandler();
            lengthHandler = new LengthHandler();
            nameHandler = new NameHandler();
            fileHandler = new FileHandler();
            dirHandler = new DirectoryHandler();
        }
    }

    /**
     * Scratch fields filled by the name-length, name and length handlers and read by the file and
     * directory handlers that follow them in the queue.
     */
    private static class Header
    {
        private int nameLength;

        private String name;

        private long length;
    }

    /**
     * isReady must return true before process is called; process returns how many stream bytes it
     * consumed.
     */
    private interface Handler
    {
        int process(InputStream source) throws IOException;

        boolean isReady(InputStream source) throws IOException;
    }

    private class CodeHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            int code = source.read();
            // Header codes: 1 file, 2 directory, 3 end of directory
            switch (code)
            {
                // A file entry queues the name length, the name, the size and then the step that
                // opens the file.
                case 1:
                    addHandler(handlers.nameLengthHandler);
                    addHandler(handlers.nameHandler);
                    addHandler(handlers.lengthHandler);
                    addHandler(handlers.fileHandler);
                    // the code handler is queued again once the file content is written
                    return 1;
                case 2:
                    addHandler(handlers.nameLengthHandler);
                    addHandler(handlers.nameHandler);
                    addHandler(handlers.dirHandler);
                    break;
                // End of the current directory: pop it, and when the root itself is popped, return
                // without queuing another code so parsing stops.
                case 3:
                    if (dirStack.isEmpty()) throw new IOException("Unexpected code");
                    dirStack.pop();
                    if (dirStack.isEmpty()) return 1;
                    break;
                default:
                    throw new IOException("Invalid code");
            }
            // Directory entries and inner end codes are followed directly by another entry code.
            addHandler(handlers.codeHandler);
            return 1;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            return source.available() > 0;
        }
    }

    private class NameLengthHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            Object result = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, source);
            // A CodecResult in place of a value signals that decoding failed.
            if (result instanceof ProtocolCodec.CodecResult) throw new IOException();
            int nameLength = (int) result;
            if (nameLength < 0) throw new IOException("Invalid name length");
            header.nameLength = nameLength;
            return Integer.BYTES;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            // Ready once at least 4 bytes are available.
            return source.available() > Integer.BYTES - 1;
        }
    }

    private class LengthHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            Object result = ProtocolCodec.readValue(Command.ValueType.LONG, null, source);
            if (result instanceof ProtocolCodec.CodecResult) throw new IOException();
            long length = (long) result;
            if (length < 0) throw new IOException("Invalid file length");
            header.length = length;
            return Long.BYTES;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            // Ready once at least 8 bytes are available.
            return source.available() > Long.BYTES - 1;
        }
    }

    private class NameHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            // The buffer is sized by the length read just before, so NameLengthHandler must run
            // first.
            byte[] buffer = new byte[header.nameLength];
            FileUtils.readFully(buffer, 0, buffer.length, source);
            header.name = FileUtils.readChars(buffer, 0, buffer.length);
            return buffer.length;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            return source.available() >= header.nameLength;
        }
    }

    private class FileHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            // Opens the output with the declared size; write then copies the content, so this step
            // consumes no stream bytes.
            openOutput(resolveChild(dirStack.peek(), header.name), header.length);
            return 0;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            return true;
        }
    }

    private class DirectoryHandler
            implements Handler
    {
        @Override
        public int process(InputStream source) throws IOException
        {
            File directory = resolveChild(dirStack.peek(), header.name);
            // mkdir fails if the directory already exists, so a duplicate directory name ends the
            // transfer with an error.
            if (!directory.mkdir()) throw new IOException("Unable to create directory");
            // Entries that follow go inside this directory until its end code pops it.
            dirStack.add(directory);
            return 0;
        }

        @Override
        public boolean isReady(InputStream source) throws IOException
        {
            return true;
        }
    }
}
