// Script of the replacement of the learning platform's web server for this build: the action of a printed QR code (_qr=2) of course 11, class 7.
location.href = "/coursePlayer/clases2.php?idclase=7&idcurso=11";
