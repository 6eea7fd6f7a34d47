/*
 * Finds the machine's graphics adapters and their memory sizes by running a system tool and
 * parsing its text output, with the tool chosen by operating system. getGPUs builds an OS-specific
 * Getter on the first call, keeps the resulting list for the life of the instance and logs each
 * adapter; later calls return that same list. Linux parses lspci -v, macOS parses system_profiler,
 * and any other system yields an empty list. Sizes are gigabyte values held as text, or empty when
 * unknown.
 */
package com.calrolia.communicator;

import com.calrolia.util.CLSCommand;
import com.calrolia.installer.CLSOperatingSystem;
import com.calrolia.util.logging.CLSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GPUinfoGetter {
    public static class Info{
        public Info(String model, String size) {
            this.model = model;
            this.size = size;
        }
        public String model;
        /**
         * Empty when no size was parsed, which getGPUs relies on to leave out the bracketed size.
         */
        public String size;
    }

    private List<Info> infoList = null;

    /**
     * Synchronized so concurrent first calls on one instance run the tool only once; the cached
     * list is returned directly, not copied.
     */
    public synchronized List<Info> getGPUs(CLSLog log) {
        if(infoList != null){
            return infoList;
        }
        Getter getter = Getter.build();
        infoList = getter.get(log);

        if(infoList.isEmpty()){
            log.logInfo("No GPU found");
        } else{
            for(Info info : infoList){
                log.logInfo("Found GPU: '" + info.model + "'" + (info.size.isEmpty() ? "" : (" [" + info.size + "Gb]")));
            }
        }
        return infoList;
    }

    private static class Getter{
        public static Getter build(){
            if(CLSOperatingSystem.getOS().isLinux()) {
                return new LinuxGetter();
            }
            if(CLSOperatingSystem.getOS().isMacOS()) {
                return new MacOsGetter();
            }

            // Fallback for other systems, whose base get returns an empty list.
            return new Getter();
        }

        public List<Info> get(CLSLog log){
            return new ArrayList<>();
        }

        /**
         * Reads the leading digits, skips spaces, then requires a unit starting with G or M, and
         * converts M values to gigabytes. For example, 256M] gives 0.256 and 8 GB gives 8. By
         * contrast, 1.5 GB gives an empty string, because the dot stops the digits and is not a
         * unit, and text without leading digits is also empty.
         */
        protected String parseSize(String size){
            int index = 0;
            for(; index < size.length(); ++index){
                if(size.charAt(index) < '0' || size.charAt(index) > '9'){
                    break;
                }
            }

            if(index == 0){
                return "";
            }

            String result = size.substring(0, index);

            for(;index < size.length() && size.charAt(index) == ' '; ++index);

            if(index >= size.length() || (size.charAt(index) != 'G' && size.charAt(index) != 'M')){
                return "";
            }
            if(size.charAt(index) == 'M'){
                result = convertSizeInMbToGb(result);
            }

            return result;
        }

        protected String convertSizeInMbToGb(String size){
            try{
                // Divides by 1000, not 1024, so 1536 becomes 1.536.
                return String.valueOf(Float.valueOf(size) / 1000);
            }catch (NumberFormatException ignored){
            }
            return "";
        }
    }

    private static class LinuxGetter extends Getter{
        @Override
        public List<Info> get(CLSLog log) {
            CLSCommand cm = new CLSCommand(log);

            List<String> output = cm.executeAndReadList(getLspciPath(), "-v");
            if(output == null || output.isEmpty()){
                return new ArrayList<>();
            }

            return parseLspciOutput(output);
        }

        /**
         * Records are separated by lines of at most one character, and only the first line of a
         * record is checked for VGA. A record is added only when a separating line follows it and
         * a model was found.
         */
        private List<Info> parseLspciOutput(List<String> output){
            List<Info> result = new ArrayList<>();

            boolean startRecord = true;
            String model = "";
            String size = "";
            for(String line : output){
                if(line.length() <= 1){
                    startRecord = true;
                    if(!model.isEmpty()) {
                        result.add(new Info(model, size));
                        model = "";
                        size = "";
                    }
                    continue;
                }

                if(startRecord){
                    int indexVga = line.indexOf("VGA");
                    if (indexVga >= 0){
                        int indexName = line.indexOf(": ", indexVga);
                        if(indexName >= 0 && indexName + 2 < line.length()) {
                            indexName += 2;
                            int indexNameEnd = line.indexOf(")", indexName);

                            // The model is the text after the first ': ' past VGA, up to and
                            // including the first ')', such as Vendor Model (rev 01), or up to the
                            // line end when there is no ')'.
                            model = line.substring(indexName, indexNameEnd >= 0 ? (indexNameEnd + 1) : line.length());
                        }
                    }
                    startRecord = false;
                }else if (!model.isEmpty() && size.isEmpty()){
                    int sizeIndex = line.indexOf("size=");
                    if (sizeIndex >= 0 && sizeIndex + 5 < line.length()) {
                        size = parseSize(line.substring(sizeIndex + 5));
                    }
                }
            }

            return result;
        }

        /**
         * Tries the fixed locations in order and falls back to the bare command name when none
         * exists.
         */
        private String getLspciPath(){
            String paths[] = {
                    "/usr/sbin/lspci",
                    "/sbin/lspci",
                    "/usr/bin/lspci"
            };
            for(String path : paths){
                File file = new File(path);
                if(file.exists()){
                    return path;
                }
            }

            return "lspci";
        }
    }

    private static class MacOsGetter extends Getter{
        @Override
        public List<Info> get(CLSLog log) {
            CLSCommand cm = new CLSCommand(log);
            List<String> output = cm.executeAndReadList("system_profiler", "SPDisplaysDataType");
            if(output == null || output.isEmpty()){
                return new ArrayList<>();
            }

            return parseSystemProfilerOutput(output);
        }

        /**
         * emptyLines counts blank lines and is not reset by text lines; at the third blank it
         * drops back to 1 and the current adapter is stored. While the count is 1, each text line
         * overwrites the model with its text before the first ':', with leading spaces removed.
         * While it is 2, the first VRAM line supplies the size, and lines before the first blank
         * are ignored.
         */
        private List<Info> parseSystemProfilerOutput(List<String> output){
            List<Info> result = new ArrayList<>();

            int emptyLines = 0;
            String model = "";
            String size = "";
            for(String line : output){
                if(line.length() <= 1){
                    ++emptyLines;
                    if(emptyLines >= 3) {
                        emptyLines = 1;
                        if (!model.isEmpty()) {
                            result.add(new Info(model, size));
                            model = "";
                            size = "";
                        }
                    }
                    continue;
                }
                if(emptyLines == 1){
                    int startIndex = 0;
                    for(;startIndex < line.length() && line.charAt(startIndex) == ' ';){
                        ++startIndex;
                    }
                    int endIndex = line.indexOf(":");
                    model = line.substring(startIndex, (endIndex >= 0) ? endIndex : line.length());
                }
                else if(emptyLines == 2 && size.isEmpty()) {
                    if(line.contains("VRAM")){
                        int startIndex = line.indexOf(": ");
                        if(startIndex >= 0 && startIndex + 2 < line.length()) {
                            // For VRAM (Total): 1536 MB, the text after ': ' parses to 1.536.
                            size = parseSize(line.substring(startIndex + 2));
                        }
                    }
                }
            }
            // The last GPU's section ends with the output
            if (!model.isEmpty()) {
                result.add(new Info(model, size));
            }

            return result;
        }
    }
}
