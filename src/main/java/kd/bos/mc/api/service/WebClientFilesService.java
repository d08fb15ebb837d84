/*
 * Receives a request listing static web client files for a tenant and ISV, validates each entry
 * and records the request. It then downloads every file into a local tempwebfile folder. For zip
 * or rar archives, it unpacks them and uploads the contents to the environment's static resource
 * location. doCustomService checks parameters, resolves the tenant and its cluster environment,
 * then calls saveWebClientFiles, which handles the files one by one in list order; the first
 * exception stops the loop and becomes an error result. Downloads go through an HTTP helper or the
 * attachment file service depending on relativePath and the URL form, and checkInsideDir keeps
 * every local name inside the temp folder.
 */
package kd.bos.mc.api.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.WebClientFilesDataService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.slf4j.Logger;

@SuppressWarnings("serial")
@McApiAuth(type = 5)
public class WebClientFilesService extends McApiService {

    /**
     * Tenant number; the tenant looked up from it supplies the cluster environment and the bill
     * number sent as the tenantAlias header on relative downloads.
     */
    @McApiParam(name = "tenantid")
    @McApiOrm(entity = "mc_tenants", field="billno")
    public String tenantId;
    
    @McApiParam(name = "dcid")
    public String dcId;
    
    /**
     * ISV name, used as a path segment under the static resource root when unpacked archives are
     * uploaded.
     */
    @McApiParam
    public String isv;
    
    @McApiParam(notNull = false)
    public String keys;
    
    // 以开头 "/" 为标志，类型为 boolean，默认为false。如果true，会自动填补请求前缀拼出完整的url去下载。如果false，使用默认的下载方法。
    @McApiParam(notNull = false)
    public boolean relativePath = false; 
    
    /**
     * Raw file list, converted by WebClientFilesDataService.getFiles; each entry needs a name,
     * file server path and server type, and FS entries also need a destination path.
     */
    @McApiParam
    public Object files;    
    
    private static final Logger LOGGER = LoggerBuilder.getLogger(WebClientFilesService.class);
    
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
	    // Parameter checks run first; the annotated fields are only read after this returns true.
	    if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
	    WebClientFilesDataService.WebClientFiles webClient = new WebClientFilesDataService.WebClientFiles();
	    webClient.setIsv(isv);
	    webClient.setTenantId(tenantId);
	    webClient.setDcid(dcId);
	    webClient.setKeys(keys);
	    webClient.setFiles(WebClientFilesDataService.getFiles(files));

	    // All entries are validated before anything is saved or downloaded, so one bad entry
	    // rejects the whole request.
	    for (WebClientFilesDataService.File file : webClient.getFiles()) {
	        if (StringUtils.isEmpty(file.getName()) || StringUtils.isEmpty(file.getFileServerPath())
                    || StringUtils.isEmpty(file.getServerType())) {
	            return error(String.format(ResManager.loadKDString("files中存在参数为空：name=%1$s,fileserverpath=%2$s,servertype=%3$s",
	                    "WebClientFilesService_0", "bos-mc-webapi", new Object[0]), file.getName(), file.getFileServerPath(), file.getServerType()));
            }
	        if ("FS".equals(file.getServerType()) && StringUtils.isEmpty(file.getDestPath())) {
	            return error(ResManager.loadKDString("检测到files中destpath为空", "WebClientFilesService_1",
	                    "bos-mc-webapi", new Object[0]));
	        }
        }

        // 获取租户和环境
        Tenant tenant = TenantService.getTenantByTenantNumber(webClient.getTenantId());
        // The environment is the tenant's cluster, found by the cluster id; saveWebClientFiles
        // needs it for the mservice URL and the static resource paths.
        Environment environment = EnvironmentService.getEnvironment(tenant.getCluster().getLong("id"));

        // The request goes to the data service before any transfer starts, so this call happens
        // even when a download or upload later fails.
        WebClientFilesDataService.saveWebClientFiles(webClient);
        // 执行任务
        try {
            saveWebClientFiles(webClient, tenant, environment);
            return success(ResManager.loadKDString("更新成功", "WebClientFilesService_2", "bos-mc-webapi", new Object[0]), null);
        } catch (Exception exp) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
            return error(ResManager.loadKDString("更新失败：", "WebClientFilesService_3", "bos-mc-webapi", new Object[0]) + exp.getMessage());
        }
    }

    private void saveWebClientFiles(WebClientFilesDataService.WebClientFiles webClient, Tenant tenant, Environment env) throws Exception{
	    // Relative to the working directory, so it resolves to the same folder as the user.dir
	    // based path used for Windows copies further down.
	    String unzipFilePath = "." + File.separator + "tempwebfile" + File.separator;
	    String url = null;
	    
	    for (WebClientFilesDataService.File file : webClient.getFiles()) {
	        File downloadFile = null;
	        // The entry name becomes the local file name, so a name such as ../x.zip is rejected
	        // before anything is written.
	        checkInsideDir(unzipFilePath, file.getName());
	        url = file.getFileServerPath();
	        // In relative mode only URLs starting with / are fetched; any other URL leaves
	        // downloadFile null, and the entry is then skipped without an error.
	        if (relativePath) { // 判断是否相对路径
	            String mserviceUrl = EnvironmentService.getMserviceUrl(env.getId());
                if (url.startsWith("/")) {
                    // Only the single leading slash is removed before the rest is appended to the
                    // mservice URL.
                    String relativeUrl = org.apache.commons.lang3.StringUtils.removeStart(url, "/");
                    String downUrl = mserviceUrl + relativeUrl;
                    LOGGER.info(String.format(ResManager.loadKDString("model relative 正在下载静态资源文件...url：%s", "WebClientFilesService_4",
                            "bos-mc-webapi", new Object[0]), downUrl));

                    Map<String, String> headers = new HashMap<>();
                    headers.put("tenantAlias", tenant.getBillNo());
                    downloadFile = new HttpsHelper(downUrl).download(unzipFilePath + file.getName(), headers);
                }
            } else {
                // startsWith("http") also matches https URLs; any other value is treated as a path
                // in the attachment file service and streamed into the local file.
                if (url.startsWith("http")) {
                    LOGGER.info(
                            String.format(ResManager.loadKDString("正在下载静态资源文件...url：%s", "WebClientFilesService_5", "bos-mc-webapi", new Object[0]), url));
                    downloadFile = new HttpsHelper(url).download(unzipFilePath + file.getName());
                } else {
                    LOGGER.info(String.format(ResManager.loadKDString("正在从文件服务器获取静态资源文件...url：%s", "WebClientFilesService_6",
                            "bos-mc-webapi", new Object[0]), url));
                    InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                    downloadFile = new File(unzipFilePath + file.getName());
                    FileUtils.saveFileByInputStream(inputStream, downloadFile);
                }
            }
            LOGGER.info(String.format(ResManager.loadKDString("下载文件结果：%s", "WebClientFilesService_7", "bos-mc-webapi", new Object[0]), downloadFile));

            // With no download the extension comes from an empty name, so the archive branch is
            // skipped; for web.zip the type is zip and the unzip folder is named web.
            String fileType = FileUtils.getExtensionName(downloadFile == null ? StringUtils.getEmpty() : file.getName());
            if (downloadFile != null && ("zip".equalsIgnoreCase(fileType) || "rar".equalsIgnoreCase(fileType))) {
                UploadInfo uf = UploadFactory.get(tenant.getCluster().getLong("id"));
                PatchUpload patchUpload = PatchUpload.create(uf);

                String fileName = FileUtils.getFileNameNoEx(file.getName());
                // The extension-less name is checked separately because it names the unzip folder.
                checkInsideDir(unzipFilePath, fileName);
                String unzipFolder = unzipFilePath + File.separator + fileName;
                LOGGER.info(ResManager.loadKDString("MC已成功下载传输文件，开始解压", "WebClientFilesService_8",
                        "bos-mc-webapi", new Object[0]));
                ZipUtils.unzip(downloadFile, unzipFolder, false);
                env.setStatic(true);

                String remote = Tools.getPathString(env.getStatic_rs_machine_path());
                // The target is the static resource root plus an isv segment, the ISV name and
                // destPath; it is checked for illegal path content before any directory is
                // created.
                String global = remote + Tools.getPathString("isv") + Tools.getPathString(webClient.getIsv()) + file.getDestPath();
                if (CommonUtils.isIllegalPath(global)) {
                    LOGGER.error("illegal path {}", global);
                    throw new IllegalArgumentException(ResManager.loadKDString("入参中存在非法", "WebClientFilesService_9", "bos-mc-webapi", new Object[0]));
                }

                LOGGER.info(ResManager.loadKDString("MC已成功解压文件，开始上传到静态资源机器", "WebClientFilesService_10",
                        "bos-mc-webapi", new Object[0]));
                if (remote.contains("\\") && !remote.startsWith("file://")) {
                    remote = "file://" + remote;
                }
                if (Tools.isWindowsLocalPath(remote)) {
                    // For a Windows local target the path is rebuilt with backslashes, converting
                    // the slashes in destPath too, and the unzipped folder is copied there.
                    global = remote + "\\isv\\" + webClient.getIsv() + "\\" + file.getDestPath().replace('/', '\\');
                    String tempDir = SystemProperties.get("user.dir") + "\\tempwebfile\\" + fileName;
                    FileUtils.createDir(global);
                    Windows.copy(tempDir, global, false);
                } else {
                    // Other targets go through the static resource machine (create the directory,
                    // then upload the folder), or through PatchUpload when the upload target is an
                    // nginx server.
                    if (!uf.isNginxServer()) {
                        Machine machine = env.getStatic_rs_machine();
                        Tools.createRemoteDirIfNotExist(machine, global);
                        Tools.uploadLocalPath2RemoteDirectory(machine, unzipFolder, global);
                    } else {
                        patchUpload.mkdir(global);
                        patchUpload.upload2Server(new MCFile(unzipFolder, false).getFile(), global);
                        patchUpload.close();
                    }
                }
            }
        }
    }

    /**
     * Both paths are resolved canonically so that .. segments are collapsed, and the target must
     * lie under the base. Path.startsWith compares whole name elements, so tempwebfile2 does not
     * count as inside tempwebfile.
     */
    private static void checkInsideDir(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            LOGGER.error("illegal path {}", name);
            throw new IllegalArgumentException(ResManager.loadKDString("入参中存在非法", "WebClientFilesService_9", "bos-mc-webapi", new Object[0]));
        }
    }
}
