package so.eliu.hy;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * A fix of the host, not of the app: Robolectric's ShadowLinux.open reads the permission bits
 * (0666) where it should read the flags, so it opens even a read-only request in mode "rw" and
 * creates a missing file, empty. Here a read-only open opens the file as Android does, and fails
 * with ENOENT when it can't; every other open is left to ShadowLinux. robolectric.properties
 * registers it, for the tests and for AppHost.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowReadOnlyOpenLinux extends ShadowLinux {

	@Implementation
	@Override
	protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
		// O_ACCMODE masks the access bits. Only O_RDONLY is handled here; write and read-write
		// opens go to ShadowLinux unchanged.
		if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
			return super.open(path, flags, mode);
		}
		try {
			// Mode "r" never creates a file, so a missing path throws here instead of appearing
			// empty.
			return new RandomAccessFile(path, "r").getFD();
		} catch (IOException e) {
			// Every IOException, not only a missing file, is reported as ENOENT.
			throw new ErrnoException("open", OsConstants.ENOENT);
		}
	}
}
