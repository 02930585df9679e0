// Stand-in for jp.hishidama.zip (password zip writer, not in any registry): hands the work on to
// zip4j's encrypting ZipOutputStream (ZipCrypto), so the output is a real password zip.
package jp.hishidama.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Adapts the password-zip writer calls onto zip4j's ZipOutputStream, which is built on the first
 * putNextEntry, so setPassword must come before it; with a password, entries use ZIP_STANDARD
 * encryption, and finish closes any open entry and the zip4j stream.
 */
public class ZipOutputStream extends OutputStream {

    private final OutputStream out;
    private final Charset charset;
    private char[] password;
    private net.lingala.zip4j.io.outputstream.ZipOutputStream zip;
    private boolean entryOpen;
    private boolean finished;

    public ZipOutputStream(OutputStream out, String encoding) {
        this.out = out;
        this.charset = Charset.forName(encoding);
    }

    public void setPassword(byte[] password) {
        this.password = new String(password, StandardCharsets.UTF_8).toCharArray();
    }

    public void putNextEntry(ZipEntry entry) throws IOException {
        if (zip == null) {
            zip = new net.lingala.zip4j.io.outputstream.ZipOutputStream(out, password, charset);
        }
        closeEntry();
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entry.getName());
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        zip.putNextEntry(parameters);
        entryOpen = true;
    }

    public void closeEntry() throws IOException {
        if (entryOpen) {
            zip.closeEntry();
            entryOpen = false;
        }
    }

    @Override
    public void write(int b) throws IOException {
        zip.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zip.write(b, off, len);
    }

    /** Ends the archive: writes the central directory (zip4j also closes the stream under it). */
    public void finish() throws IOException {
        if (!finished && zip != null) {
            closeEntry();
            zip.close();
        }
        finished = true;
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
