package com.pelvilio.base.helpers;

import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.classes.ContentUpdater;
import com.pelvilio.base.classes.FileDeleter;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.log.KeyIntegrityChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class ZipHelper {

	/**
	 * Makes two passes. The first counts non-empty files for progress; the second writes each file
	 * under a hashed path. PDFs go through the bridge, files with known extensions are re-encrypted
	 * with the local key, and the rest are decrypted. Returns the count from the first pass. If
	 * unzipToTmpFiles returns false, nothing is extracted and an exception is thrown.
	 */
	public static int unzipAndProcess(File zipFile,File destination,byte[] password,byte[] salt,ProgressNotifier progressFile)throws Exception {
		FileInputStream fis = null;
		ZipInputStream zipIs = null;
		ZipEntry zEntry = null;

		fis = new FileInputStream(zipFile);
		zipIs = new ZipInputStream(fis);

		if(BlinkApp.unzipToTmpFiles(zipFile.getAbsolutePath().getBytes(), destination.getAbsolutePath().getBytes()))
		{
			int progress=0;
			int numArchivos=0;
			boolean success=true;
			int totalArchivos=0;

			//Debemos obtener el número de archivos y directorios diferentes a cero peso en el zip para 
			// calcular el nivel de progreso en el proceso de descompresión
			while((zEntry = zipIs.getNextEntry()) != null){
				// getSize can return -1 when the size is not yet known, and such entries count as
				// non-empty here.
				if(zEntry.getSize() != 0 && !zEntry.isDirectory())
					totalArchivos++;
			}
			// A ZipInputStream cannot rewind, so the second pass reopens the file.
			zipIs.close();
			fis.close();

			//Ahora volvemos a abrir el zip para trabajar sobre las entradas
			fis = new FileInputStream(zipFile);
			zipIs = new ZipInputStream(fis);

			while((zEntry = zipIs.getNextEntry()) != null){

				//comprobar que el hilo de ejecución no este parado por el usuario
				if(Thread.interrupted()){
					zipIs.close();
					fis.close();
					throw new InterruptedException("Hilo de descarga interrumpido en el unzip");
				}

				//Descartamos los directorios para que solo queden los archivos
				if(!zEntry.isDirectory()){

					File _dest = new File(destination, zEntry.getName());	
					String dest = _dest.getAbsolutePath();

					// crear folder
					String _auxDest = DigestUtils.toHashedPath(zEntry.getName());
					File _absDest = new File(destination, _auxDest);
					String absDest = _absDest.getAbsolutePath();

					// Both the plain and the hashed path must resolve inside destination, which
					// rejects entries that use ".." to climb out.
					if(!isInsideFolder(destination, _dest) || !isInsideFolder(destination, _absDest)){
						zipIs.close();
						fis.close();
						throw new Exception("Entrada de zip fuera de la carpeta de destino: "+zEntry.getName());
					}

					new File(absDest).getParentFile().mkdirs();

					//integrity check launchpage file
					String launchpage = KeyIntegrityChecker.launchPagePath;
                    // Any entry whose plain path contains the launch page path is checked by
                    // KeyIntegrityChecker before it is processed.
                    if(dest.contains(launchpage)) {
                        KeyIntegrityChecker.verifyFile(_dest);
                    }

					// The continue skips numArchivos++, so empty files are left out of progress,
					// just as in the counting pass.
					if(zEntry.getSize() == 0L){ //Archivos de tamaño 0 se crean vacíos y no cuentan en el progreso
						File newfile = new File(absDest);
						newfile.createNewFile();
						continue;
					}else
					{//des/encriptamos los archivos que tengan un peso mayor que 0 y no sean dir

						if(dest.endsWith(".pdf")){
							success = BridgeLoader.loadBridge().onDecryptEncryptPDFFromUnzip(dest, absDest, salt, password);
						}else{

                            if( DigestUtils.hasKnownExtension(absDest) )
							    success = BlinkApp.reencryptFileToPath((dest + ".tmp").getBytes(), absDest.getBytes(), password, salt);
                            else
                                success = BlinkApp.decryptFileToPath((dest + ".tmp").getBytes(), absDest.getBytes(), password);

						}

						if(ContentUpdater.getInstance().hasElement()){
							try{
								// Paths containing "unzip" are not recorded. The substring assumes
								// absDest starts with baseFolder.
								if(!absDest.contains("unzip")) {
									//add unzipped element to BBDD
									String relativePath = absDest.substring(BlinkApp.getInstance().baseFolder.length());
									FileDeleter.getInstance().addElement(ContentUpdater.getInstance().getUniqueId(), relativePath);
								}
							}catch(Exception e){
								DebugLog.logException(e,"Error adding element to BBDD",true);
							}

						}

                        //remove temp files
                        new File(dest + ".tmp").delete();
                        // Both temp files are removed whether or not the step succeeded.
                        new File(dest + ".tmp2").delete();

						// A failure stops the whole extraction. Only this entry's output is
						// deleted; files written earlier stay.
						if(!success)
						{
							zipIs.close();
							fis.close();
							File f = new File(absDest);
							f.delete();//Eliminamos el archivo que se monto al dar fallo el des/encriptado

							throw new Exception("Error al des/encriptar archivo "+dest);
						}
					}
					numArchivos++;

					// Integer percent: 3 of 8 files gives 37. totalArchivos is nonzero here
					// because the same entry was counted in the first pass.
					progress=((numArchivos*100)/totalArchivos);

					if(progressFile!=null)
						progressFile.setProgress(progress);

				}
			}
			zipIs.close();
			fis.close();
			return totalArchivos;
		}
		else
		{
			zipIs.close();
			fis.close();
			throw new Exception("Error al descomprimir zip de forma nativa.");
		}
	}



	/**
	 * Entry names are taken as given in files, and each source is sourceFolder + name by plain
	 * concatenation, so sourceFolder needs a trailing separator. Any existing output file is
	 * deleted first.
	 */
	public static void zipFiles(File outputFile, List files, final String sourceFolder) throws FileNotFoundException {

		try {
			if(outputFile.exists()){
				outputFile.delete();
			}
			int BUFFER = 1024;
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));
			byte data[] = new byte[BUFFER];

			for (int i=0; i<files.size(); i++) {
				DebugLog.verbose("Add " +files.get(i));

				ZipEntry entry = new ZipEntry((String)files.get(i));
				out.putNextEntry(entry);
				FileInputStream fi = new FileInputStream(sourceFolder + files.get(i));
				int count=0;

				do {

					count = fi.read(data);
					if (count>0) {

						out.write(data, 0, count);
					}

				} while (count>=0);

				fi.close();
				out.closeEntry();

			}
			out.close();
		} catch(Throwable e) {
			// I/O errors propagate to the caller without being declared
			throw sneakyThrow(e);
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. Adding the separator stops "/a/b2" from matching
	 * "/a/b", and the folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * T is erased at runtime, so the cast is never checked and any Throwable, checked or not, is
	 * rethrown unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
