// Stand-in for jp.hishidama.zip (password zip writer, not in any registry): an entry name, written
// by ZipOutputStream through zip4j.
package jp.hishidama.zip;

public class ZipEntry {

    private final String name;

    public ZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
