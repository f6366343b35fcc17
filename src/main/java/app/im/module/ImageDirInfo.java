/*
 * Mutable record for an image folder: a directory path, the path of its first image, a name and a
 * count, each with a getter and setter.
 */
package app.im.module;

public class ImageDirInfo {
	private String dir;
	private String firstImagePath;
	private String name;
	private int count;

	public String getDir() {
		return dir;
	}
	public void setDir(String mDir) {
		dir = mDir;
	}
	public String getFirstImagePath() {
		return firstImagePath;
	}
	public void setFirstImagePath(String mFirstImagePath) {
		firstImagePath = mFirstImagePath;
	}
	public String getName() {
		return name;
	}
	public void setName(String mName) {
		name = mName;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int mCount) {
		count = mCount;
	}
}
