// Stand-in for the host platform: the attachment file service; files are kept under the folder
// named by the system property mc.fileservice.root (default target/fileservice), by their path.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(System.getProperty("mc.fileservice.root", "target/fileservice"));
    }
}
