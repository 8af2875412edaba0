@echo off
rem Stand-in for the installed product's bin\setenv.bat (not the product's file): the installer
rem listener replaces the keystore password placeholder below on a fresh install.
set SYM_OPTIONS=-Djavax.net.ssl.keyStorePassword=${keystore.password} -Dlog4j2.configurationFile=file:///%SYM_HOME%/conf/log4j2.xml
