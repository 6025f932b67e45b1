package so.eliu.hy;

//Wrapper class for Manifest.permission, which we generate in the AndroidManifest.xml.
public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="so.eliu.hy.permission.JPUSH_MESSAGE";
	}
}
