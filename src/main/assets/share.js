// The reader's share bar: the share icon of the date line shows it in place of that line, its
// close icon brings the line back.
function showSharePanel() {
	document.getElementById('tablePanel').style.display = 'none';
	document.getElementById('sharePanel').style.display = 'block';
}

function hideSharePanel() {
	document.getElementById('sharePanel').style.display = 'none';
	document.getElementById('tablePanel').style.display = 'block';
}
