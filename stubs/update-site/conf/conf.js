// Stand-in for the settings that the download site publishes with a newer qrssb release.
var version = "1.0.0.2";
var wsPort = 8081;
var confFileURI = "http://localhost/conf/conf.js";
var downloadURI = "http://localhost/qrssb.zip";
