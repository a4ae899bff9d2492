/*
 * Value object for a media folder bucket, holding its numeric id and display name.
 */
package watch.folder;

public class WatchFolderBucket {
    private Integer id;
    private String name;

    public WatchFolderBucket(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals a
        // WatchFolderBucket.
        if (o == null || WatchFolderBucket.class != o.getClass()) return false;

        WatchFolderBucket that = (WatchFolderBucket) o;

        // Buckets are identified by id only
        return id.equals(that.id);
    }


    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals; a null id throws
        // NullPointerException here and in equals.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "WatchFolderBucket{" +
                " id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
