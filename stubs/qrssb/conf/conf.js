// Stand-in for the settings of a qrssb install, as the launcher reads them: one var a line.
var version = "1.0.0.1";
var wsPort = 8081;
var confFileURI = "http://localhost/conf/conf.js";
var downloadURI = "http://localhost/qrssb.zip";
