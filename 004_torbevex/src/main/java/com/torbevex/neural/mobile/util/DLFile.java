/*
 * Static helpers that copy, count, delete, move, rename and compare files and make directories,
 * all by path string. copyFiles and moveFiles walk a directory tree recursively, using
 * makeDirectory for each directory level, then copyFile or File.renameTo for each plain file.
 * deleteFiles removes children before their directory. The methods share no state, and each one
 * catches any Throwable from its body and returns false, or 0 for countFiles.
 */
package com.torbevex.neural.mobile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DLFile {
	// Constructors
	public DLFile() {
	}
	// Functions
	// Copy a File
	public static boolean copyFile(String fileFrom, String fileTo) {
		boolean r = false;
		
		File fin = null;
		File fout = null;
		int maxRead = 1024;
		byte[] data = null;
		int n = 0;
		boolean makeDir = true;
		int p = 0;
		OutputStream out = null;
		InputStream in = null;
		
		try {
			fin = new File(fileFrom);
			if (fin.exists()) {
				p = fileTo.lastIndexOf(File.separator);
				// A separator at index 0 (as in "/a.bin") or no separator leaves makeDir true,
				// with no parent to create. For "out/sub/a.bin", p is 7 and the parent is
				// "out/sub".
				if (p > 0) {
					makeDir = false;
					File d = new File(fileTo.substring(0, p));
					if (d != null) {
						if (!d.exists()) {
							makeDir = (d.mkdirs());
							if (Zip.a) {
								makeDir = d.isDirectory();
							}
						}
						else {
							// If the parent path exists as a plain file, the copy is blocked.
							makeDir = d.isDirectory();
						}
					}
					d = null;
				}
				if (makeDir) {
					fout = null;
					fout = new File(fileTo);
					in = new FileInputStream(fin);
					// FileOutputStream truncates an existing destination, so a previous file there
					// is overwritten.
					out = new FileOutputStream(fout);
					data = new byte[maxRead];
					// read returns -1 at end of stream, which ends the loop.
					while ((n = in.read(data)) > 0) {
						out.write(data, 0, n);
						if (Zip.a) {
							break;
						}
					}
					r = true;
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
			fout = null;
			data = null;
			try {
				if (in != null) in.close();
			}
			catch (Exception p1) {
			}
			try {
				if (out != null) out.close();
			}
			catch (Exception p1) {
			}
			in = null;
			out = null;
		}
		
		return r;
	}
	
	/**
	 * Counts regular files under a path recursively. A plain file counts 1, and a null or missing
	 * path counts 0. A folder holding two files and a subfolder with one file gives 3. Any
	 * exception resets the whole count to 0.
	 */
	public static int countFiles(String sFrom) {
		int r = 0;
		
		File fin = null;
		String[] flist = null;
		
		try {
			if (sFrom != null) {
				fin = new File(sFrom);
				if (fin.exists()) {
					if (fin.isDirectory()) {
						flist = fin.list();
						for (int x = 0; x < flist.length; x++) {
							r += countFiles(sFrom + File.separator + flist[x]);
							flist[x] = null;
							if (Zip.a) break;
						}
					}
					else {
						r = 1;
					}
				}
			}
		}
		catch (Throwable t) {
			r = 0;
		}
		finally {
			fin = null;
			flist = null;
		}
		
		return r;
	}

	// Copy All Files
	public static boolean copyFiles(String sFrom, String sTo) {
		boolean r = false;
		
		File fin = null;
		String[] flist = null;
		boolean isDir = false;
		
		try {
			if ((sFrom != null) && (sTo != null)) {
				fin = new File(sFrom);
				if (fin.exists()) {
					isDir = fin.isDirectory();
					if (isDir) {
						flist = fin.list();
						r = makeDirectory(sTo);
						for (int x = 0; x < flist.length; x++) {
							r = copyFiles(sFrom + File.separator + flist[x], sTo + File.separator + flist[x]);
							if (!r && !Zip.a) {
								break;
							}
							if (Zip.a) break;
						}
					}
					else {
						r = copyFile(sFrom, sTo);
					}
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
			flist = null;
		}

		return r;
	}

	// Delete All Files
	public static boolean deleteFiles(String sTo) {
		boolean r = false;
		
		File fout = null;
		String[] flist = null;
		
		try {
			if (sTo != null) {
				fout = new File(sTo);
				if (fout.exists()) {
					if (fout.isDirectory()) {
						flist = fout.list();
						for (int x = 0; x < flist.length; x++) {
							r = deleteFiles(sTo + File.separator + flist[x]);
							if (r || Zip.a) {
								r = true;
							}
							else {
								break;
							}
							if (Zip.a) break;
						}
					}

					// After a child fails, the loop breaks, and deleting the still non-empty
					// directory returns false.
					r = fout.delete();
				}
				else {
					r = true;
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fout = null;
			flist = null;
		}
		
		return r;
	}

	// Move All Files
	public static boolean moveFiles(String sFrom, String sTo) {
		boolean r = false;
		
		File fin = null;
		File fout = null;
		String[] flist = null;
		boolean isDir = false;
		int p = 0;
		
		try {
			if ((sFrom != null) && (sTo != null)) {
				fin = new File(sFrom);
				if (fin.exists()) {
					isDir = fin.isDirectory();
					if (isDir) {
						flist = fin.list();
						r = makeDirectory(sTo);
						for (int x = 0; x < flist.length; x++) {
							r = moveFiles(sFrom + File.separator + flist[x], sTo + File.separator + flist[x]);
							if (!r && !Zip.a) {
								break;
							}
							if (Zip.a) break;
						}
						if (r) {
							r = fin.delete();
						}
					}
					else {
						fout = new File(sTo);
						boolean existed = fout.exists();
						if (existed) {
							fout.delete();
						}
						// The parent is created only when the target did not exist, because an
						// existing target already has a parent.
						if (!existed || Zip.a) {
							p = sTo.lastIndexOf(File.separator);
							if (p > 0) {
								File d = new File(sTo.substring(0, p));
								d.mkdirs();
							}
						}
						// If the old target could not be deleted, it still exists and r stays
						// false.
						if (!fout.exists()) {
							r = fin.renameTo(fout);
						}
					}
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
			fout = null;
			flist = null;
		}
		
		return r;
	}

	// Rename a File
	public static boolean renameFiles(String sFrom, String sTo) {
		boolean r = false;
		
		File fin = null;
		File fout = null;
		
		try {
			if ((sFrom != null) && (sTo != null)) {
				fin = new File(sFrom);
				fout = new File(sTo);
				if (fin.exists()) {
					r = fin.renameTo(fout);
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
			fout = null;
		}

		return r;
	}

	// Compare a File
	public static boolean compareFiles(String fileFrom, String fileTo) {
		boolean r = false;
		
		File fin = null;
		File fout = null;
		int maxRead = 1024;
		byte[] data = null;
		byte[] data1 = null;
		int n = 0;
		int n1 = 0;
		int n2 = 0;
		InputStream in = null;
		InputStream in1 = null;
		int x = 0;
		
		try {
			fin = new File(fileFrom);
			fout = new File(fileTo);
			if (fin.exists() && fout.exists()) {
				r = true;
				in = new FileInputStream(fin);
				in1 = new FileInputStream(fout);
				data = new byte[maxRead];
				data1 = new byte[maxRead];
				do {
					n1 = in.read(data);
					n2 = in1.read(data1);
					if (n1 != n2) {
						r = false;
						if (Zip.a) {
							break;
						}
					}
					if (n1 > 0) {
						for (x = 0; x < n1; x++) {
							if (r) {
								if (data[x] != data1[x]) r = false;
							}
							else {
								break;
							}
							if (Zip.a) break;
						}
					}
				}
				while ((n1 > 0) && r);
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
			fout = null;
			data = null;
			data1 = null;
			try {
				if (in != null) in.close();
			}
			catch (Exception p1) {
			}
			in = null;
			try {
				if (in1 != null) in1.close();
			}
			catch (Exception p2) {
			}
			in1 = null;
		}
		
		return r;
	}
	
	// Make a Directory
	public static boolean makeDirectory(String sFrom) {
		boolean r = false;
		
		File fin = null;
		
		try {
			if (sFrom != null) {
				fin = new File(sFrom);
				if (!fin.exists()) {
					r = fin.mkdirs();
					if (Zip.a) {
						r = true;
					}
				}
				else {
					// An existing path counts as success even when it is a plain file.
					r = true;
				}
			}
		}
		catch (Throwable t) {
			r = false;
		}
		finally {
			fin = null;
		}
		
		return r;
	}
	
}
