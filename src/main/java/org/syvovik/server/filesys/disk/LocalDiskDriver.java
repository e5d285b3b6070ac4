package org.syvovik.server.filesys.disk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.syvovik.server.SrvSession;
import org.syvovik.server.filesys.AccessDeniedException;
import org.syvovik.server.filesys.AccessMode;
import org.syvovik.server.filesys.DiskDeviceContext;
import org.syvovik.server.filesys.DiskFullException;
import org.syvovik.server.filesys.DiskInterface;
import org.syvovik.server.filesys.DiskSizeInterface;
import org.syvovik.server.filesys.DiskVolumeInterface;
import org.syvovik.server.filesys.FileAttribute;
import org.syvovik.server.filesys.FileExistsException;
import org.syvovik.server.filesys.FileInfo;
import org.syvovik.server.filesys.FileNameException;
import org.syvovik.server.filesys.FileOpenParams;
import org.syvovik.server.filesys.FileSharingException;
import org.syvovik.server.filesys.FileStatus;
import org.syvovik.server.filesys.NetworkFile;
import org.syvovik.server.filesys.PathNotFoundException;
import org.syvovik.server.filesys.SearchContext;
import org.syvovik.server.filesys.SrvDiskInfo;
import org.syvovik.server.filesys.TreeConnection;
import org.syvovik.server.filesys.VolumeInfo;
import org.syvovik.server.filesys.version.FileVersionInfo;
import org.syvovik.server.filesys.version.VersionInterface;
import org.syvovik.server.locking.FileLockingInterface;
import org.syvovik.server.locking.LockManager;
import org.syvovik.server.locking.OpLockInterface;
import org.syvovik.server.locking.OpLockManager;
import org.syvovik.smb.SharingMode;
import org.syvovik.util.MemorySize;
import org.syvovik.util.WildCard;

/**
 * Local Disk Driver Class
 *
 * <p>Serves a local folder, the root path of the share's DiskDeviceContext. Share paths use '\'
 * separators and are mapped to files under the root; '.' elements are dropped and '..' elements
 * go up one level, but a path that would leave the root is refused. Names are matched as the
 * local file system matches them. A folder has the Directory attribute; a file has Archive, plus
 * ReadOnly when its owner write permission is off.
 *
 * <p>Previous versions: the snapshots of a share are folders beside the share's folder (in its
 * parent folder) named '@GMT-yyyy.MM.dd-HH.mm.ss', the snapshot time in GMT, each holding the
 * share's tree as it was at that time. A file has a previous version in each snapshot that holds
 * the same share relative path.
 */
public class LocalDiskDriver implements DiskInterface, DiskSizeInterface, DiskVolumeInterface, FileLockingInterface,
        OpLockInterface, VersionInterface {

    // Snapshot folder name format, the time in GMT
    private static final DateTimeFormatter SnapshotFormat = DateTimeFormatter.ofPattern("'@GMT-'uuuu.MM.dd-HH.mm.ss")
            .withResolverStyle(ResolverStyle.STRICT);
    private static final String SnapshotPrefix = "@GMT-";

    // Access rights that need the file data, the file handle is opened by the open request
    private static final int DataAccess = AccessMode.NTReadData | AccessMode.NTWriteData | AccessMode.NTAppendData
            | AccessMode.NTExecute;

    // Open files that read, write or delete, with their open parameters, for the share access checks
    private final Map<LocalNetworkFile, FileOpenParams> m_opens = new ConcurrentHashMap<>();

    /**
     * Snapshot of a share: its time and its root folder
     */
    private static final class Snapshot {
        final long m_time;
        final Path m_root;

        Snapshot(long time, Path root) {
            m_time = time;
            m_root = root;
        }
    }

    /**
     * Check if a path is a file, a folder or does not exist
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @return FileStatus
     */
    @Override
    public FileStatus fileExists(SrvSession sess, TreeConnection tree, String path) {
        try {
            Path local = mapPath(rootPath(tree), path);
            if (Files.isDirectory(local))
                return FileStatus.DirectoryExists;
            if (Files.exists(local))
                return FileStatus.FileExists;
        }
        catch (IOException ex) {

            // An invalid path, or a path outside the share, does not exist
        }
        return FileStatus.NotExist;
    }

    /**
     * Return the details of a file or folder
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @return FileInfo, or null if the path does not exist
     * @exception IOException Error
     */
    @Override
    public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String path) throws IOException {
        List<String> elems = pathElements(path);
        Path local = resolve(rootPath(tree), elems);

        try {
            FileInfo info = new FileInfo();
            fillFileInfo(local, elems.isEmpty() ? "" : elems.get(elems.size() - 1), sharePath(elems), info);
            return info;
        }
        catch (NoSuchFileException ex) {
            return null;
        }
    }

    /**
     * Change the details of a file or folder that the FileInfo set flags name: attributes (only
     * the read-only attribute of a file is kept), last write, creation (where the platform can set
     * it) and access times. The change time and delete on close are not set here.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @param info FileInfo
     * @exception IOException Error
     */
    @Override
    public void setFileInformation(SrvSession sess, TreeConnection tree, String path, FileInfo info) throws IOException {
        Path local = mapPath(rootPath(tree), path);
        if (Files.exists(local) == false)
            throw new FileNotFoundException(path);

        try {

            // Read-only attribute, from the owner write permission of a file
            if (info.hasSetFlag(FileInfo.SetAttributes) && info.getFileAttributes() != FileInfo.AttributesNotSet
                    && Files.isDirectory(local) == false)
                setReadOnly(local, (info.getFileAttributes() & FileAttribute.ReadOnly) != 0);

            // Times, a null time is left unchanged
            FileTime modify = info.hasSetFlag(FileInfo.SetModifyDate) ? FileTime.fromMillis(info.getModifyDateTime()) : null;
            FileTime access = info.hasSetFlag(FileInfo.SetAccessDate) ? FileTime.fromMillis(info.getAccessDateTime()) : null;
            FileTime create = info.hasSetFlag(FileInfo.SetCreationDate) ? FileTime.fromMillis(info.getCreationDateTime()) : null;

            if (modify != null || access != null || create != null)
                Files.getFileAttributeView(local, BasicFileAttributeView.class).setTimes(modify, access, create);
        }
        catch (java.nio.file.AccessDeniedException ex) {
            throw new AccessDeniedException(path);
        }

        // Keep the times of the open file the request came through
        NetworkFile file = info.getNetworkFile();
        if (file != null) {
            if (info.hasSetFlag(FileInfo.SetModifyDate))
                file.setModifyDate(info.getModifyDateTime());
            if (info.hasSetFlag(FileInfo.SetAccessDate))
                file.setAccessDate(info.getAccessDateTime());
            if (info.hasSetFlag(FileInfo.SetCreationDate))
                file.setCreationDate(info.getCreationDateTime());
        }
    }

    /**
     * Create a folder
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @exception IOException Error, PathNotFoundException if the parent folder does not exist,
     *            FileExistsException if the path exists
     */
    @Override
    public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
        Path local = mapPath(rootPath(tree), params.getPath());
        checkParent(local, params.getPath());

        try {
            Files.createDirectory(local);
        }
        catch (FileAlreadyExistsException ex) {
            throw new FileExistsException(params.getPath());
        }
        catch (java.nio.file.AccessDeniedException ex) {
            throw new AccessDeniedException(params.getPath());
        }
    }

    /**
     * Create a new file and open it
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @return NetworkFile
     * @exception IOException Error, PathNotFoundException if the parent folder does not exist,
     *            FileExistsException if the path exists
     */
    @Override
    public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
        Path root = rootPath(tree);
        List<String> elems = pathElements(params.getPath());
        Path local = resolve(root, elems);
        checkParent(local, params.getPath());

        try {
            Files.createFile(local);
        }
        catch (FileAlreadyExistsException ex) {
            throw new FileExistsException(params.getPath());
        }
        catch (java.nio.file.AccessDeniedException ex) {
            throw new AccessDeniedException(params.getPath());
        }

        // Open the new file, then apply a read-only attribute; the open handle can still write
        LocalNetworkFile file = openLocalFile(root, elems, local, params, false);
        if ((params.getAttributes() & FileAttribute.ReadOnly) != 0)
            setReadOnly(local, true);
        return file;
    }

    /**
     * Open a file or folder. A file is opened read/write when the access asks to write, append or
     * delete, else read-only; a folder has no handle. Writing to a file with the read-only
     * attribute is refused.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @return NetworkFile
     * @exception IOException Error, FileNotFoundException if the path does not exist
     */
    @Override
    public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
        Path root = rootPath(tree);
        List<String> elems = pathElements(params.getPath());
        Path local = resolve(root, elems);

        if (Files.exists(local) == false)
            throw new FileNotFoundException(params.getPath());
        return openLocalFile(root, elems, local, params, true);
    }

    /**
     * Build the open file for a local file or folder
     *
     * @param root Path
     * @param elems List of path elements
     * @param local Path
     * @param params FileOpenParams
     * @param checkReadOnly boolean, refuse write access to a read-only file
     * @return LocalNetworkFile
     * @exception IOException Error
     */
    private LocalNetworkFile openLocalFile(Path root, List<String> elems, Path local, FileOpenParams params, boolean checkReadOnly)
            throws IOException {

        FileInfo info = new FileInfo();
        String path = sharePath(elems);
        fillFileInfo(local, elems.isEmpty() ? "" : elems.get(elems.size() - 1), path, info);

        // Writing the data of a file with the read-only attribute is refused, deleting or
        // renaming it is not
        int access = AccessMode.mapGenericAccess(params.getAccessMode());
        boolean readOnly = info.isDirectory() == false && info.isReadOnly();
        if (checkReadOnly && readOnly && (access & (AccessMode.NTWriteData | AccessMode.NTAppendData)) != 0)
            throw new AccessDeniedException("File is read-only, " + path);

        LocalNetworkFile file = new LocalNetworkFile(path, root, null);
        setFileDetails(file, info);
        boolean write = params.hasWriteAccess() && (checkReadOnly == false || readOnly == false);
        file.setGrantedAccess(write ? NetworkFile.Access.READ_WRITE : NetworkFile.Access.READ_ONLY);

        // Open the file handle now when the file data is asked for, so errors show at open
        if (info.isDirectory() == false && (access & DataAccess) != 0)
            file.openFile(false);
        if (info.isDirectory() == false)
            holdOpen(file, params);
        return file;
    }

    /**
     * Hold an open of a file, or refuse it when its access is not shared by a held open of the
     * same file or its share access does not allow a held open's access. An open that asks for
     * none of read, write or delete is not checked nor held.
     *
     * @param file LocalNetworkFile, closed when the open is refused
     * @param params FileOpenParams
     * @exception IOException Error, FileSharingException if the open is refused
     */
    private synchronized void holdOpen(LocalNetworkFile file, FileOpenParams params) throws IOException {
        int access = sharingAccess(params.getAccessMode());
        if (access == 0)
            return;

        int share = params.getSharedAccess().intValue();
        Path local = file.getLocalPath();
        for (Map.Entry<LocalNetworkFile, FileOpenParams> open : m_opens.entrySet()) {
            int heldShare = open.getValue().getSharedAccess().intValue();
            if (((access & ~heldShare) != 0 || (sharingAccess(open.getValue().getAccessMode()) & ~share) != 0)
                    && open.getKey().getLocalPath().equals(local)) {
                file.closeFile();
                throw new FileSharingException("Sharing violation, " + file.getFullName());
            }
        }
        m_opens.put(file, params);
    }

    /**
     * Return the read, write and delete access of an access mask as share access bits
     *
     * @param mask int
     * @return int
     */
    private static int sharingAccess(int mask) {
        int access = AccessMode.mapGenericAccess(mask);
        return ((access & (AccessMode.NTReadData | AccessMode.NTExecute)) != 0 ? SharingMode.READ.intValue() : 0)
                | ((access & (AccessMode.NTWriteData | AccessMode.NTAppendData)) != 0 ? SharingMode.WRITE.intValue() : 0)
                | ((access & AccessMode.NTDelete) != 0 ? SharingMode.DELETE.intValue() : 0);
    }

    /**
     * Close a file, forgetting its open for the share access checks. A file or folder marked delete
     * on close is deleted, unless it is a previous version.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @exception IOException Error
     */
    @Override
    public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
        try {
            file.closeFile();
        }
        finally {
            m_opens.remove(file);
            if (file.hasDeleteOnClose() && file.isPreviousVersion() == false) {
                if (file.isDirectory())
                    deleteDirectory(sess, tree, file.getFullName());
                else
                    deleteFile(sess, tree, file.getFullName());
            }
        }
    }

    /**
     * Delete a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @exception IOException Error, FileNotFoundException if the file does not exist
     */
    @Override
    public void deleteFile(SrvSession sess, TreeConnection tree, String path) throws IOException {
        Path local = mapPath(rootPath(tree), path);
        if (Files.isDirectory(local))
            throw new AccessDeniedException("Path is a folder, " + path);
        deletePath(local, path);
    }

    /**
     * Delete an empty folder
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @exception IOException Error, DirectoryNotEmptyException if the folder is not empty
     */
    @Override
    public void deleteDirectory(SrvSession sess, TreeConnection tree, String path) throws IOException {
        List<String> elems = pathElements(path);
        if (elems.isEmpty())
            throw new AccessDeniedException("Cannot delete the share root");

        Path local = resolve(rootPath(tree), elems);
        if (Files.exists(local) && Files.isDirectory(local) == false)
            throw new IOException("Path is not a folder, " + path);
        deletePath(local, path);
    }

    /**
     * Delete a local file or empty folder
     *
     * @param local Path
     * @param path String
     * @exception IOException Error
     */
    private static void deletePath(Path local, String path) throws IOException {
        try {
            Files.delete(local);
        }
        catch (NoSuchFileException ex) {
            throw new FileNotFoundException(path);
        }
        catch (java.nio.file.AccessDeniedException ex) {
            throw new AccessDeniedException(path);
        }
    }

    /**
     * Rename a file or folder, replacing an existing target
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param oldPath String
     * @param newPath String
     * @exception IOException Error
     */
    @Override
    public void renameFile(SrvSession sess, TreeConnection tree, String oldPath, String newPath) throws IOException {
        Path root = rootPath(tree);
        List<String> oldElems = pathElements(oldPath);
        List<String> newElems = pathElements(newPath);
        if (oldElems.isEmpty() || newElems.isEmpty())
            throw new AccessDeniedException("Cannot rename the share root");

        Path src = resolve(root, oldElems);
        Path dst = resolve(root, newElems);
        if (Files.exists(src) == false)
            throw new FileNotFoundException(oldPath);
        checkParent(dst, newPath);

        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (java.nio.file.AccessDeniedException ex) {
            throw new AccessDeniedException(newPath);
        }
    }

    /**
     * Read from a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param buf byte[]
     * @param bufPos int
     * @param len int
     * @param fileOff long
     * @return int, the number of bytes read, 0 at the end of the file
     * @exception IOException Error
     */
    @Override
    public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int len, long fileOff)
            throws IOException {
        if (file.isDirectory())
            throw new AccessDeniedException("Cannot read a folder, " + file.getFullName());
        getLockManager(sess, tree).checkFileAccess(sess, tree, file, fileOff, len, false);
        return file.readFile(buf, len, bufPos, fileOff);
    }

    /**
     * Write to a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param buf byte[]
     * @param bufOff int
     * @param len int
     * @param fileOff long
     * @return int, the number of bytes written
     * @exception IOException Error, DiskFullException when the disk is full
     */
    @Override
    public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufOff, int len, long fileOff)
            throws IOException {
        if (file.isDirectory() || file.getGrantedAccess() == NetworkFile.Access.READ_ONLY)
            throw new AccessDeniedException("File not open for write, " + file.getFullName());
        getLockManager(sess, tree).checkFileAccess(sess, tree, file, fileOff, len, true);

        try {
            file.writeFile(buf, len, bufOff, fileOff);
        }
        catch (IOException ex) {
            throw mapWriteError(ex);
        }

        file.incrementWriteCount();
        return len;
    }

    /**
     * Set the length of a file
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @param size long
     * @exception IOException Error
     */
    @Override
    public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long size) throws IOException {
        if (file.isDirectory())
            throw new AccessDeniedException("Cannot truncate a folder, " + file.getFullName());

        try {
            file.truncateFile(size);
        }
        catch (IOException ex) {
            throw mapWriteError(ex);
        }
    }

    /**
     * Force the written data of a file to the disk
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @exception IOException Error
     */
    @Override
    public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
        file.flushFile();
    }

    /**
     * Start a search of a folder. The search path is the folder, a '\' and a name that may hold
     * DOS wildcards; a name without wildcards matches that exact name only. The '.' and '..'
     * entries are left to the caller.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param searchPath String
     * @param attrib int, search attributes, the Directory attribute includes folders
     * @return SearchContext
     * @exception FileNotFoundException The folder does not exist
     */
    @Override
    public SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib) throws FileNotFoundException {

        // Split the search path into the folder and the name pattern
        String srch = searchPath.replace('/', '\\');
        int pos = srch.lastIndexOf('\\');
        String dirPath = pos == -1 ? "" : srch.substring(0, pos);
        String pattern = srch.substring(pos + 1);
        if (pattern.length() == 0)
            pattern = "*";

        List<String> elems;
        Path dir;
        try {
            elems = pathElements(dirPath);
            dir = resolve(rootPath(tree), elems);
        }
        catch (IOException ex) {
            throw new FileNotFoundException(searchPath);
        }
        if (Files.isDirectory(dir) == false)
            throw new FileNotFoundException(searchPath);

        // Collect the matching names
        List<String> names = new ArrayList<>();

        if (WildCard.containsWildcards(pattern)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    String name = entry.getFileName().toString();
                    if (WildCard.matches(name, pattern))
                        names.add(name);
                }
            }
            catch (IOException ex) {
                throw new FileNotFoundException(searchPath + " - " + ex.getMessage());
            }

            // Names in order, without regard to case first
            names.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        }
        else if (pattern.equals(".") == false && pattern.equals("..") == false) {
            try {
                if (Files.exists(dir.resolve(pattern)))
                    names.add(pattern);
            }
            catch (InvalidPathException ex) {

                // Not a valid local name, no match
            }
        }

        return new LocalSearchContext(dir, sharePath(elems), names.toArray(new String[0]), attrib, searchPath);
    }

    /**
     * Fill in the size of the disk a share is on, from the total and usable space of its root
     * folder (0 when they cannot be read)
     *
     * @param ctx DiskDeviceContext
     * @param diskInfo SrvDiskInfo
     */
    @Override
    public void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo diskInfo) {
        File root = new File(ctx.getRootPath());
        long unitSize = SrvDiskInfo.DefaultBlocksPerUnit * SrvDiskInfo.DefaultBlockSize;

        diskInfo.setDiskInformation(root.getTotalSpace() / unitSize, SrvDiskInfo.DefaultBlocksPerUnit, SrvDiskInfo.DefaultBlockSize,
                root.getUsableSpace() / unitSize);
    }

    /**
     * Return the volume details of a share: the share name as the label, a serial number from the
     * root folder path and the creation time of the root folder
     *
     * @param ctx DiskDeviceContext
     * @return VolumeInfo
     */
    @Override
    public VolumeInfo getVolumeInformation(DiskDeviceContext ctx) {
        Path root = Paths.get(ctx.getRootPath());
        long created = 0L;
        try {
            created = Files.readAttributes(root, BasicFileAttributes.class).creationTime().toMillis();
        }
        catch (IOException ex) {

            // Creation time not known
        }
        return new VolumeInfo(ctx.getShareName(), root.toAbsolutePath().toString().hashCode(), created);
    }

    /**
     * Return the byte range lock manager of the share
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return LockManager
     */
    @Override
    public LockManager getLockManager(SrvSession sess, TreeConnection tree) {
        return ((DiskDeviceContext) tree.getContext()).getLockManager();
    }

    /**
     * Return the oplock manager of the share
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @return OpLockManager
     */
    @Override
    public OpLockManager getOpLockManager(SrvSession sess, TreeConnection tree) {
        return ((DiskDeviceContext) tree.getContext()).getOpLockManager();
    }

    /**
     * Return the previous versions of a file: one for each snapshot that holds its path
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param file NetworkFile
     * @return List of FileVersionInfo, oldest first
     * @exception IOException Error
     */
    @Override
    public List<FileVersionInfo> getPreviousVersions(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
        List<String> elems = pathElements(file.getFullName());
        List<FileVersionInfo> versions = new ArrayList<>();

        for (Snapshot snap : listSnapshots(rootPath(tree))) {
            if (Files.exists(resolve(snap.m_root, elems)))
                versions.add(new FileVersionInfo(snap.m_time));
        }
        return versions;
    }

    /**
     * Open, read-only, the copy of a file in the snapshot whose time is the previous version time
     * of the open parameters (to the second). A folder gets the snapshot time as its creation
     * time, which a search of the folder uses to find the snapshot again.
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param params FileOpenParams
     * @return NetworkFile
     * @exception IOException Error, FileNotFoundException if there is no such version
     */
    @Override
    public NetworkFile openPreviousVersion(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
        Snapshot snap = findSnapshot(rootPath(tree), params.getPreviousVersionDateTime());
        if (snap == null)
            throw new FileNotFoundException("No snapshot for " + params.getPath());

        List<String> elems = pathElements(params.getPath());
        Path local = resolve(snap.m_root, elems);
        String path = sharePath(elems);

        FileInfo info = new FileInfo();
        try {
            fillFileInfo(local, elems.isEmpty() ? "" : elems.get(elems.size() - 1), path, info);
        }
        catch (NoSuchFileException ex) {
            throw new FileNotFoundException("No previous version of " + params.getPath());
        }

        LocalNetworkFile file = new LocalNetworkFile(path, null, local);
        setFileDetails(file, info);
        file.setGrantedAccess(NetworkFile.Access.READ_ONLY);
        file.setPreviousVersion(true);
        if (info.isDirectory())
            file.setCreationDate(snap.m_time);
        return file;
    }

    /**
     * Return the details of the copy of a file in the snapshot of the given time (to the second)
     *
     * @param sess SrvSession
     * @param tree TreeConnection
     * @param path String
     * @param timestamp long
     * @return FileInfo, or null if there is no such version
     * @exception IOException Error
     */
    @Override
    public FileInfo getPreviousVersionFileInformation(SrvSession sess, TreeConnection tree, String path, long timestamp) throws IOException {
        Snapshot snap = findSnapshot(rootPath(tree), timestamp);
        if (snap == null)
            return null;

        List<String> elems = pathElements(path);
        try {
            FileInfo info = new FileInfo();
            fillFileInfo(resolve(snap.m_root, elems), elems.isEmpty() ? "" : elems.get(elems.size() - 1), sharePath(elems), info);
            return info;
        }
        catch (NoSuchFileException ex) {
            return null;
        }
    }

    /**
     * Return the snapshots of a share, oldest first
     *
     * @param root Path, the share root
     * @return List of Snapshot
     * @exception IOException Error listing the parent folder
     */
    private static List<Snapshot> listSnapshots(Path root) throws IOException {
        List<Snapshot> snaps = new ArrayList<>();
        Path parent = root.toAbsolutePath().getParent();
        if (parent == null)
            return snaps;

        try (DirectoryStream<Path> entries = Files.newDirectoryStream(parent, SnapshotPrefix + "*")) {
            for (Path entry : entries) {
                if (entry.equals(root) || Files.isDirectory(entry) == false)
                    continue;
                long time = parseSnapshotTime(entry.getFileName().toString());
                if (time != -1L)
                    snaps.add(new Snapshot(time, entry));
            }
        }
        snaps.sort((s1, s2) -> Long.compare(s1.m_time, s2.m_time));
        return snaps;
    }

    /**
     * Find the snapshot of a share whose time equals the given time to the second
     *
     * @param root Path
     * @param timestamp long
     * @return Snapshot, or null if there is none
     * @exception IOException Error listing the snapshots
     */
    private static Snapshot findSnapshot(Path root, long timestamp) throws IOException {
        long secs = Math.floorDiv(timestamp, 1000L);
        for (Snapshot snap : listSnapshots(root))
            if (Math.floorDiv(snap.m_time, 1000L) == secs)
                return snap;
        return null;
    }

    /**
     * Return the time of a snapshot folder name
     *
     * @param name String
     * @return long, Java millis, or -1 if the name is not a snapshot name
     */
    private static long parseSnapshotTime(String name) {
        try {
            return LocalDateTime.parse(name, SnapshotFormat).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeParseException ex) {
            return -1L;
        }
    }

    /**
     * Return the root folder of the share of a tree connection
     *
     * @param tree TreeConnection
     * @return Path
     */
    private static Path rootPath(TreeConnection tree) {
        return Paths.get(((DiskDeviceContext) tree.getContext()).getRootPath());
    }

    /**
     * Split a share path into its elements: '.' elements are dropped and a '..' element removes
     * the one before it
     *
     * @param path String
     * @return List of String, empty for the share root
     * @exception FileNameException The path leaves the share root, or holds a NUL character
     */
    static List<String> pathElements(String path) throws FileNameException {
        List<String> elems = new ArrayList<>();
        if (path == null)
            return elems;
        if (path.indexOf('\0') != -1)
            throw new FileNameException("Invalid path " + path);

        for (String elem : path.split("[\\\\/]")) {
            if (elem.length() == 0 || elem.equals("."))
                continue;
            if (elem.equals("..")) {
                if (elems.isEmpty())
                    throw new FileNameException("Path outside of the share, " + path);
                elems.remove(elems.size() - 1);
            }
            else
                elems.add(elem);
        }
        return elems;
    }

    /**
     * Return the local path of a list of path elements under a root folder
     *
     * @param root Path
     * @param elems List of String
     * @return Path
     * @exception FileNameException A path element is not a valid local name
     */
    static Path resolve(Path root, List<String> elems) throws FileNameException {
        Path local = root;
        try {
            for (String elem : elems)
                local = local.resolve(elem);
        }
        catch (InvalidPathException ex) {
            throw new FileNameException("Invalid path element, " + ex.getMessage());
        }
        return local;
    }

    /**
     * Map a share path to the local path under a root folder
     *
     * @param root Path
     * @param path String
     * @return Path
     * @exception FileNameException The path is not valid or leaves the root
     */
    static Path mapPath(Path root, String path) throws FileNameException {
        return resolve(root, pathElements(path));
    }

    /**
     * Return the share path of a list of path elements, with a leading '\'
     *
     * @param elems List of String
     * @return String
     */
    static String sharePath(List<String> elems) {
        return "\\" + String.join("\\", elems);
    }

    /**
     * Return the last element of a share path, empty for the root
     *
     * @param path String
     * @return String
     */
    static String lastElement(String path) {
        if (path == null)
            return "";
        int pos = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        return pos == -1 ? path : path.substring(pos + 1);
    }

    /**
     * Check that the parent folder of a path exists
     *
     * @param local Path
     * @param path String
     * @exception PathNotFoundException The parent folder does not exist
     */
    private static void checkParent(Path local, String path) throws PathNotFoundException {
        Path parent = local.getParent();
        if (parent == null || Files.isDirectory(parent) == false)
            throw new PathNotFoundException(path);
    }

    /**
     * Check if a file has the read-only attribute, its owner write permission is off
     *
     * @param local Path
     * @return boolean
     * @exception IOException Error reading the permissions
     */
    static boolean isReadOnly(Path local) throws IOException {
        try {
            return Files.readAttributes(local, PosixFileAttributes.class).permissions().contains(PosixFilePermission.OWNER_WRITE) == false;
        }
        catch (UnsupportedOperationException ex) {
            return Files.isWritable(local) == false;
        }
    }

    /**
     * Set or clear the read-only attribute of a file, its owner write permission
     *
     * @param local Path
     * @param readOnly boolean
     * @exception IOException Error
     */
    private static void setReadOnly(Path local, boolean readOnly) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(local, PosixFileAttributeView.class);
        if (view != null) {
            Set<PosixFilePermission> perms = view.readAttributes().permissions();
            boolean changed = readOnly ? perms.remove(PosixFilePermission.OWNER_WRITE) : perms.add(PosixFilePermission.OWNER_WRITE);
            if (changed)
                view.setPermissions(perms);
        }
        else if (local.toFile().setWritable(readOnly == false) == false)
            throw new AccessDeniedException("Cannot change the read-only attribute of " + local);
    }

    /**
     * Fill in the details of a local file or folder
     *
     * @param local Path
     * @param name String, the file name
     * @param path String, the share relative path
     * @param info FileInfo, filled in
     * @exception IOException Error, NoSuchFileException if the file does not exist
     */
    static void fillFileInfo(Path local, String name, String path, FileInfo info) throws IOException {

        // Basic attributes and the read-only state, from the owner write permission
        BasicFileAttributes attrs;
        boolean readOnly;
        try {
            PosixFileAttributes posix = Files.readAttributes(local, PosixFileAttributes.class);
            attrs = posix;
            readOnly = posix.permissions().contains(PosixFilePermission.OWNER_WRITE) == false;
        }
        catch (UnsupportedOperationException ex) {
            attrs = Files.readAttributes(local, BasicFileAttributes.class);
            readOnly = Files.isWritable(local) == false;
        }

        info.resetInfo();
        info.setFileName(name);
        info.setPath(path);

        if (attrs.isDirectory())
            info.setFileAttributes(FileAttribute.Directory);
        else {
            info.setFileAttributes(FileAttribute.Archive | (readOnly ? FileAttribute.ReadOnly : 0));
            info.setFileSize(attrs.size());
            info.setAllocationSize(MemorySize.roundupLongSize(attrs.size()));
        }

        // Times
        info.setCreationDateTime(attrs.creationTime().toMillis());
        info.setAccessDateTime(attrs.lastAccessTime().toMillis());
        info.setModifyDateTime(attrs.lastModifiedTime().toMillis());
        info.setChangeDateTime(attrs.lastModifiedTime().toMillis());

        // File id from the inode number, and the change time, where the platform has them
        long fileId;
        try {
            Map<String, Object> unix = Files.readAttributes(local, "unix:ino,ctime");
            fileId = ((Number) unix.get("ino")).longValue();
            info.setChangeDateTime(((FileTime) unix.get("ctime")).toMillis());
        }
        catch (UnsupportedOperationException | IllegalArgumentException | ClassCastException | NullPointerException ex) {
            fileId = local.toAbsolutePath().normalize().toString().hashCode() & 0xFFFFFFFFL;
        }
        info.setFileId((int) fileId);
        info.setDirectoryId((int) (fileId >>> 32));
    }

    /**
     * Copy the details of a file to its open file
     *
     * @param file NetworkFile
     * @param info FileInfo
     */
    private static void setFileDetails(NetworkFile file, FileInfo info) {
        file.setAttributes(info.getFileAttributes());
        file.setFileSize(info.getSize());
        file.setCreationDate(info.getCreationDateTime());
        file.setAccessDate(info.getAccessDateTime());
        file.setModifyDate(info.getModifyDateTime());
        file.setFileId(info.getFileId());
        file.setDirectoryId(info.getDirectoryId());
    }

    /**
     * Map a write error to a disk full error when the disk or quota is full
     *
     * @param ex IOException
     * @return IOException
     */
    private static IOException mapWriteError(IOException ex) {
        String msg = ex.getMessage();
        if (msg != null && (msg.contains("No space left") || msg.contains("Disk quota exceeded")))
            return new DiskFullException(msg);
        return ex;
    }
}
