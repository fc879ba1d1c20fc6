/*
 * Lists, reads, extracts and creates zip archives with java.util.zip. zipFile drives the recursive
 * addToZip, which names entries relative to the source's parent directory, so the archive keeps
 * the source's own name as its top level. unzip and listZipEntries walk the entries in stream
 * order.
 */
package com.calnenex.osdk.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip file操作
 * 
 */
public final class ZipUtil {

	/**
	 * Returns File objects built only from entry names; they are relative paths and are not
	 * checked against the disk.
	 */
	private static List listZipEntries(String zipfile, boolean includeDirectories, boolean includeFiles) throws Exception{
		List list = new ArrayList();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfile));
		ZipEntry ze = null;
		while((ze = zis.getNextEntry()) != null){
			String name = ze.getName();
			File entry;
			if(ze.isDirectory()){
				// Directory entry names end in "/", so dropping the last character turns "a/b/"
				// into "a/b".
				name = name.substring(0, name.length() - 1);
				entry =new File(name);
				if(includeDirectories){
					list.add(entry);
				}
			}else{
				entry = new File(name);
				if(includeFiles){
					list.add(entry);
				}
			}
		}// end while
		zis.close();
		return list;
	}



	/**
	 * 根据zip file得到对应的InputStream
	 * 
	 */
	private static InputStream openZipEntryStream(String zipPackage,String path)throws Exception{
		// The ZipFile stays open for as long as the returned stream is read, and closing the
		// stream is up to the caller.
		final ZipFile zipFile =new ZipFile(zipPackage);
		final ZipEntry zipEntry = zipFile.getEntry(path);
		return zipFile.getInputStream(zipEntry);
	}

	/**
	 * 将zipFile解压到path中
	 * @param zipFile zip文件
	 * @param path 目标目录
	 * @param fileName 解压出的文件名
	 */
	private static void unzip(String zipFile, String path,String fileName) throws Exception{
		ZipInputStream zIn = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry zEntry = null;
		while((zEntry = zIn.getNextEntry()) != null){
			String name = zEntry.getName();
			if(zEntry.isDirectory()){
				name = name.substring(0, name.length() - 1);
				File folder = new File(path + File.separator + name);
				folder.mkdirs();
			}else{
				// Every file entry is written to the same path plus fileName, so with several file
				// entries each one overwrites the previous and only the last entry's bytes remain.
				File file = new File(path + File.separator + fileName);
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = -1;
				while((len = zIn.read(buffer)) != -1){
					fOut.write(buffer,0,len);
					fOut.flush();
				}
				fOut.close();
			}// end else
		}//end while
		zIn.close();
		
	}
	
	/**
	 * 将srcFiles压缩到zipPackage中
	 */
	private static void zipFile(String srcFiles,String zipPackage /*output*/) throws Exception{
		ZipOutputStream zOut =new ZipOutputStream(new FileOutputStream(zipPackage));
		File file =new File(srcFiles);
		// For srcFiles "/x/data" the path is "/x/" and the name is "data", so every entry name
		// starts with "data".
		addToZip(file.getParent() + File.separator, file.getName(), zOut);
		zOut.finish();
		zOut.close();
	}
	
	@Override
    public final void finalize() throws Throwable{
    }
	
	/**
	 * add the file to the zip
	 * @param path filefullpath
	 * @param fileName  filefullName
	 * @param zos output stream
	 */
	public static void addToZip(String path,String fileName,ZipOutputStream zos)throws Exception{
		// A null stream makes the call return without writing anything.
		if(zos==null)return ;
		File file =new File(path + fileName);
		if(file.isFile()){
			ZipEntry zEntry=new ZipEntry(fileName);
			FileInputStream fInp = new FileInputStream(file);
			zos.putNextEntry(zEntry);
			int len = 0;
			byte[] buffer=new byte[4096];
			while((len=fInp.read(buffer))!=-1){
				zos.write(buffer,0,len);
			}
			zos.closeEntry();
			fInp.close();
		}else{
			// list() gives child names only, so the recursion prefixes each with fileName and "/",
			// the zip's separator on every platform, to build the entry name; an empty directory
			// gets one entry ending in "/" so that it still appears in the archive.
			String fileList[]=file.list();
			if(fileList.length<=0){
				ZipEntry zEntry=new ZipEntry(fileName+"/");
				zos.putNextEntry(zEntry);
				zos.closeEntry();
			}

			for(int i=0;i<fileList.length;i++){
				addToZip(path,fileName + "/" + fileList[i],zos);
			}
		}
	}// end addToZip
}
